/*
 * Collects ImageViews and later releases their bitmaps in one pass through
 * ViewUtils.recycleImageViewBitmap.
 */
package com.midevan.community.util;

import android.widget.ImageView;

import com.midevan.community.os.Log;

import java.util.ArrayList;
import java.util.List;

public class ImageViewRecycler {
    private static final boolean enabled = true;
    private final String TAG = ImageViewRecycler.class.getSimpleName();
    private String mName;
    /**
     * Created on the first add and null until then; recycle uses that null to tell that nothing
     * was added.
     */
    private List<ImageView> mRecyclingBin;
    
    public ImageViewRecycler(String aName) {
        mName = aName;
    }
    
    public void add(ImageView aImageView) {
        if (enabled) {
            if (mRecyclingBin == null) {
                mRecyclingBin = new ArrayList<ImageView>();
            }
            mRecyclingBin.add(aImageView);
        }
    }
    
    public void recycle() {
        if (enabled) {
            if (mRecyclingBin == null) {
                Log.w(TAG, "Nothing added - no recycling");
            }
            else {
                // The list is not cleared afterwards, so a later recycle visits the same views
                // again, along with any added since.
                for(ImageView imageView : mRecyclingBin) {
                    com.midevan.community.util.ViewUtils.recycleImageViewBitmap(imageView);
                }
            }
        }
    }
}
