/*
 * Pairs a ribbon's id with its background and main background resource ids, and always sets
 * drawable to R.drawable.trans.
 */
package com.midevan.kidfolio.model;

import com.midevan.kidfolio.R;

public class RibbonInfo{
    public int id;
	public int drawable;
	public int background;
	public int mainBackground;
	
	public RibbonInfo(int _id, int _background, int _mainBg) {
		id = _id;
		drawable = R.drawable.trans;
		background = _background;
		mainBackground = _mainBg;
	}
}
