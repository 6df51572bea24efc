/*
 * A HorizontalScrollView that reports each scroll offset change to one optional listener before
 * default handling runs, and that never scrolls on its own to bring a child rectangle into view.
 */
package com.elveRel.Data;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class bMobileHZView extends HorizontalScrollView {
	
	public interface ScrollChangedListener {
		public void scrollChanged(int l, int t, int oldl, int oldt);
	}
	
	private ScrollChangedListener scl = null;

	public bMobileHZView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public bMobileHZView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public bMobileHZView(Context context) {
		super(context);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		if (this.scl != null) {
			this.scl.scrollChanged(l, t, oldl, oldt);
		}
		super.onScrollChanged(l, t, oldl, oldt);
	}

	public void setScrollChangedListener(ScrollChangedListener listener) {
		this.scl = listener;
	}
	
	/**
	 * Returning true without calling super skips the automatic scroll a child, such as a focused
	 * field, would trigger, and reports the request as handled.
	 */
	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
		return true;
	}
}
