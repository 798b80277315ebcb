/*
 * Application-wide key/value store for objects shared between activities. The HashMap is created
 * lazily by whichever of get or set runs first, so a read before any write returns null, or the
 * caller's default, rather than failing.
 */
package com.midevan.community;

import android.support.multidex.MultiDexApplication;

import com.midevan.community.interfaces.StaticStorage;

import java.util.HashMap;
import java.util.Map;

public class StaticStorageApplication extends MultiDexApplication implements StaticStorage {
	private Map<String,Object> sStaticStore;
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public Object getStatic(String aKey) {
		if (sStaticStore == null) {
			sStaticStore = new HashMap<>();
		}
		return sStaticStore.get(aKey);
	}

	@Override
	public Object getStatic(String aKey, Object aDefault) {
		// A key stored with a null value also yields aDefault.
		Object zObject = getStatic(aKey);
		if (zObject == null) {
			zObject = aDefault;
		}
		return zObject;
	}

	@Override
	public void setStatic(String aKey, Object aObject) {
		if (sStaticStore == null) {
			sStaticStore = new HashMap<>();
		}
		sStaticStore.put(aKey, aObject);
	}
}
