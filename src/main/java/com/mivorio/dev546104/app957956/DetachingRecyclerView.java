package com.mivorio.dev546104.app957956;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/*
 * RecyclerView that swaps in a null adapter when it is detached from its window.
 */
public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs,
						  int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching drops the adapter; passing true also clears the view pool, so held item views
		// are released while off-window.
		swapAdapter(null, true);
	}
}
