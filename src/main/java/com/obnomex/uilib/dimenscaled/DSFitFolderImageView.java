/*
 * Fit-folder image view whose dimensions come out scaled by a DimenScaler: padding is scaled at
 * construction, layout params each time the view is attached, and measure specs on every measure.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

/**
 * FitFolderImageView whose size, padding and margins are scaled by DimenScaler from the source
 * device definition to this screen.
 */
public class DSFitFolderImageView extends FitFolderImageView {

	private final DimenScaler mDS;

	public DSFitFolderImageView(Context a_Ctx) {
		super(a_Ctx);
		mDS = DimenScaler.create(a_Ctx, this);
		mDS.setupPaddingScaled(this);
	}

	public DSFitFolderImageView(Context a_Ctx, AttributeSet a_Attrs) {
		super(a_Ctx, a_Attrs);
		mDS = DimenScaler.create(a_Ctx, this, a_Attrs);
		mDS.setupPaddingScaled(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		mDS.setupLayoutParams(this);
	}

	@Override
	protected void onMeasure(int a_WidthSpec, int a_HeightSpec) {
		// Measuring without layout params passes the specs through unscaled.
		if (getLayoutParams() != null) {
			a_WidthSpec = mDS.setupWidthMeasureSpec(this, a_WidthSpec);
			a_HeightSpec = mDS.setupHeightMeasureSpec(this, a_HeightSpec);
		}
		super.onMeasure(a_WidthSpec, a_HeightSpec);
	}
}
