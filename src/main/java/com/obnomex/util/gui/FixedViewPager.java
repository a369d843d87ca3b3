package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager that drops the touch events ViewPager fails on ("pointerIndex out of range" with
 * several fingers) instead of crashing.
 */
public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context a_Ctx) {
		super(a_Ctx);
	}

	public FixedViewPager(Context a_Ctx, AttributeSet a_Attrs) {
		super(a_Ctx, a_Attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent a_Ev) {
		try {
			return super.onInterceptTouchEvent(a_Ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent a_Ev) {
		try {
			return super.onTouchEvent(a_Ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
