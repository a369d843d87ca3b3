/*
 * Rescales pixel sizes designed for a source screen to the current display, in proportion to
 * either its width or its height. create reads the source portrait and landscape sizes from a
 * resource array, which a view's attributes can override, and it reads per-view flags that choose
 * which axis scales each dimension. The setup methods apply this scaling to measure specs,
 * margins, padding and text size. When no source sizes are found, the metrics stay null and every
 * scaling call returns its input unchanged.
 */
package com.obnomex.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnomex.p4plib.R;

public class DimenScaler {

	protected int mSrcDevWidthPort, mSrcDevHeightPort;
	protected int mSrcDevWidthLand, mSrcDevHeightLand;
	protected DisplayMetrics mDisplayMetrics;
	protected Configuration mConfiguration;
	// flag bits: 1 width, 2 height, 4/8/16/32 padding left/top/right/bottom,
	// 64/128/256/512 margins left/top/right/bottom, 1024 text size
	protected int mScaleByWidthFlags;
	/**
	 * Uses the same bits as mScaleByWidthFlags; where a bit is set in both, height wins.
	 */
	protected int mScaleByHeightFlags;

	/**
	 * Captured on the first call so that later calls scale from the original margins instead of
	 * compounding.
	 */
	int[] originalMargins;

	public static final boolean DBG = false;
	public static final String TAG = "testDS";

	public static DimenScaler create(Context con, View view) {

		return create(con, view, null);
	}

	/**
	 * Multiplies before dividing, with integer truncation: 100 px with a display height of 1920
	 * and a source height of 1280 gives 150.
	 */
	public int scaleByHeight(int val) {

		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				val = (val * mDisplayMetrics.heightPixels) / mSrcDevHeightLand ;
			} else {
				val = (val * mDisplayMetrics.heightPixels) / mSrcDevHeightPort ;
			}

		}

		return val;
	}

	/**
	 * Same as scaleByHeight but without truncation.
	 */
	public float scaleByHeightF(float val) {

		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				val = (val * mDisplayMetrics.heightPixels) / mSrcDevHeightLand ;
			} else {
				val = (val * mDisplayMetrics.heightPixels) / mSrcDevHeightPort ;
			}
		}

		return val;
	}

	public int scaleByWidth(int val) {

		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				val = (val * mDisplayMetrics.widthPixels) / mSrcDevWidthLand ;
			} else {
				val = (val * mDisplayMetrics.widthPixels) / mSrcDevWidthPort ;
			}

		}

		return val;
	}

	public float scaleByWidthF(float val) {

		if (mConfiguration != null && mDisplayMetrics != null) {
			if (mConfiguration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				val = (val * mDisplayMetrics.widthPixels) / mSrcDevWidthLand ;
			} else {
				val = (val * mDisplayMetrics.widthPixels) / mSrcDevWidthPort ;
			}

		}

		return val;
	}


	public int scaleDimensionPx(int dim, int where) {

		// True only when every bit of where is set in the flags.
		if ((where & mScaleByHeightFlags) == where) {
			return scaleByHeight(dim);
		} else if ((where & mScaleByWidthFlags) == where) {
			return scaleByWidth(dim);
		} else {
			return dim;
		}
	}

	public float scaleDimensionPxF(float dim, int where) {

		if ((where & mScaleByHeightFlags) == where) {
			return scaleByHeightF(dim);
		} else if ((where & mScaleByWidthFlags) == where) {
			return scaleByWidthF(dim);
		} else {
			return dim;
		}
	}

	/*
	 * Scales the measure spec size unless the layout height is MATCH_PARENT or WRAP_CONTENT.
	 */
	public int setupHeightMeasureSpec(View v, int measureSpec) {
		if (v.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT || v.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			return measureSpec;
		}

		int mode = View.MeasureSpec.getMode(measureSpec);
		int val = View.MeasureSpec.getSize(measureSpec);

		int scaled;
		// Builds a new spec only when scaling changed the size, and keeps the original mode.
		if (val != (scaled = scaleDimensionPx(val, 2))) {
			measureSpec = View.MeasureSpec.makeMeasureSpec(scaled, mode);
		}
		return measureSpec;
	}

	public void setupLayoutParams(View view) {

		// Views whose layout params are not MarginLayoutParams keep their margins as they are.
		if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

			if (originalMargins == null) {
				originalMargins = new int[4];
				originalMargins[0] = lp.leftMargin;
				originalMargins[1] = lp.topMargin;
				originalMargins[2] = lp.rightMargin;
				originalMargins[3] = lp.bottomMargin;
			}

			lp.setMargins(	scaleDimensionPx(originalMargins[0], 64),
					scaleDimensionPx(originalMargins[1], 128),
					scaleDimensionPx(originalMargins[2], 256),
					scaleDimensionPx(originalMargins[3], 512)
			);
		}

	}

	public void setupPaddingScaled(View view) {

		int ol,ot,or,ob;

		ol = scaleDimensionPx(view.getPaddingLeft(), 4);
		ot = scaleDimensionPx(view.getPaddingTop(), 8);
		or = scaleDimensionPx(view.getPaddingRight(), 16);
		ob = scaleDimensionPx(view.getPaddingBottom(), 32);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.setPadding(ol, ot, or, ob);
		} else {
			// Relative padding is scaled from start and end, using the left and right bits.
			if (view.isPaddingRelative()) {
				ol = scaleDimensionPx(view.getPaddingStart(), 4);
				or = scaleDimensionPx(view.getPaddingEnd(), 16);

				view.setPaddingRelative(ol,ot,or,ob);
			} else {
				view.setPadding(ol, ot, or, ob);
			}
		}


	}


	public void setupTextSizeScaled(final TextView textView) {

		float val = textView.getTextSize();
		float scaled = scaleDimensionPxF(val, 1024);

		// getTextSize returns pixels, so the size is set back in pixels to avoid a second density
		// conversion.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled);

	}



	public int setupWidthMeasureSpec(View v, int measureSpec) {
		if (v.getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT || v.getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT) {
			return measureSpec;
		}

		int mode = View.MeasureSpec.getMode(measureSpec);
		int val = View.MeasureSpec.getSize(measureSpec);

		int scaled;
		if (val != (scaled = scaleDimensionPx(val, 1))) {
			measureSpec = View.MeasureSpec.makeMeasureSpec(scaled, mode);
		}
		return measureSpec;
	}

	@Override
	public String toString() {
		return "DimenScaler{" +
				"mSrcDevWidthPort=" + mSrcDevWidthPort +
				", mSrcDevHeightPort=" + mSrcDevHeightPort +
				", mSrcDevWidthLand=" + mSrcDevWidthLand +
				", mSrcDevHeightLand=" + mSrcDevHeightLand +
				", mDisplayMetrics=" + mDisplayMetrics +
				", mConfiguration=" + mConfiguration +
				", mScaleByWidthFlags=" + mScaleByWidthFlags +
				", mScaleByHeightFlags=" + mScaleByHeightFlags +
				'}';
	}

	/**
	 * Updates the display metrics and configuration used for scaling.
	 */
	public void updateConfiguration(DisplayMetrics dm, Configuration conf) {

		// Passing null for either argument turns all scaling off, since each scale method checks
		// both.
		mDisplayMetrics = dm;
		mConfiguration = conf;

	}


	/*
	 * The source device definition array holds 4 ints:
	 * portrait width, portrait height, landscape width, landscape height.
	 */
	public static DimenScaler create(Context con, View view, AttributeSet attrs) {

		DimenScaler ds = new DimenScaler();
		Resources res = con.getResources();
		// An empty array means the app defines no source device.
		int [] ssd = res.getIntArray(R.array.dsSourceDeviceDef);

		if (ssd.length == 0) {
			ssd = null;
		}

		if (attrs != null) {
			int[] myStyable = R.styleable.View;
			Resources.Theme th = con.getTheme();
			TypedArray typedArray = th.obtainStyledAttributes(attrs, myStyable, 0, 0);
			// A view's own array overrides the global one; if it is set but empty, viewSsd stays
			// null and the view is not scaled at all.
			int arrayRes = typedArray.getResourceId(R.styleable.View_dsSourceDeviceDef, 0);
			int[] viewSsd = null;
			if (arrayRes != 0) {
				int[] resSsd = res.getIntArray(arrayRes);
				if (resSsd.length != 0) {
					viewSsd = resSsd;
				}
			} else {
				viewSsd = ssd;
			}

			// By default every flag bit scales by width; when attrs is null both flag sets stay 0,
			// so scaleDimensionPx returns its input and only the direct scale methods change
			// values.
			ds.mScaleByWidthFlags = typedArray.getInteger(R.styleable.View_dsScaleByWidth, 0x00ffffff);
			ds.mScaleByHeightFlags = typedArray.getInteger(R.styleable.View_dsScaleByHeight, 0);
			typedArray.recycle();
			ssd = viewSsd;
		}

		if (ssd == null) {
			return ds;
		}

		ds.mDisplayMetrics = res.getDisplayMetrics();
		ds.mConfiguration = res.getConfiguration();

		// The array must hold at least four ints.
		ds.mSrcDevWidthPort = ssd[0];
		ds.mSrcDevHeightPort = ssd[1];
		ds.mSrcDevWidthLand = ssd[2];
		ds.mSrcDevHeightLand = ssd[3];
		return ds;

	}
	
}
