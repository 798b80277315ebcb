/*
 * Receives the min and max age after the first or second thumb is updated.
 */
package com.midevan.kidfolio.ui;

public interface OnThumbPositionUpdateListener
{
	void onFirstThumbUpdate(int minAge, int maxAge);
	void onSecondThumbUpdate(int minAge, int maxAge);

}
