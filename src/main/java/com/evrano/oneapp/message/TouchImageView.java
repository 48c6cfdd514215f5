/*
 * Plain ImageView with only the code constructor, so it can be created in code but not inflated
 * from XML.
 */
package com.evrano.oneapp.message;

import android.content.Context;
import android.widget.ImageView;

/**
 * One page of ImageViewPager: the picture made in code for each position.
 */
public class TouchImageView extends ImageView {

	public TouchImageView(Context context) {
		super(context);
	}
}
