package com.midevan.community.interfaces;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Generates the row views of the general feed list.
 *
 */
public interface GeneralFeedListRowGenerator {

	/**
	 * Method to generate a row.
	 *
	 * @param aModelItem			The item shown in this row
	 * @param anIndex				The index of the row being created
	 * @param anExistingView		A existing view for us to use, it may be null if you need to create a new one
	 * @param aParent				The parent view group that will hold this view
	 * @param aLayoutInflater		Layout maker for use
	 * @param aContext				The context in which the layout is being built 
	 * @return                      The view created for this row
	 */
	View createRow(Object aModelItem, int anIndex, View anExistingView, ViewGroup aParent, LayoutInflater aLayoutInflater, Activity aContext);
	
	
}
