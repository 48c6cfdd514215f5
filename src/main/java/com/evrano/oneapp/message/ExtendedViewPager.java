/*
 * Adds nothing to ViewPager; the two-argument constructor is the one the layout inflater calls to
 * build it from XML.
 */
package com.evrano.oneapp.message;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the image_view_pager layout, where ImageViewPager shows one picture a page.
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
