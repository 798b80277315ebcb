package com.midevan.community.interfaces;

/**
 * Application scoped storage of values by key.
 *
 */
public interface StaticStorage {

	/**
	 * Stores the value passed in under anIndex key.
	 * 
	 * @param anIndex	The name/key to store this object
	 * @param aValue	The object to store
	 */
	public void setStatic(String anIndex, Object aValue);

	
	/**
	 * Return an Object stored in this application scope based on the index passed in.
	 * 
	 * @param anIndex	The name/key to retrieve the stored object
	 * @return			The object that was stored, this may or may not need to be casted to a custom type.
	 */
	public Object getStatic(String anIndex);


	/**
	 * Return an Object stored in this application scope based on the index passed in or a default if not there.
	 * 
	 * @param anIndex	The name/key to retrieve the stored object
	 * @param aDefaultValue	The value returned when nothing is stored under the key
	 * @return			The object that was stored, this may or may not need to be casted to a custom type. If not, a default is returned.
	 */
	public Object getStatic(String anIndex, Object aDefaultValue);
	
	
}
