/*
 * Scales its image to fill the view's full width or full height while keeping its aspect ratio,
 * chosen by an orientation read from the imageOrientation XML attribute or set in code. onMeasure
 * fixes the other dimension from the drawable's proportions, and onLayout, setImageBitmap and
 * setImageDrawable each install a uniform scale matrix from the measured size and switch the scale
 * type to MATRIX. setOrientation requests a new layout so both steps run again.
 */
package com.obnomex.uilib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.p4plib.R;

public class FitFolderImageView extends ImageView
{

	/**
	 * Value 0 fills the width and derives the height, 1 fills the height and derives the width;
	 * any other value leaves the measure specs alone and uses a scale of 1.
	 */
	public static final int ORIENATION_FILL_HORIZONTAL=0;
	public static final int ORIENATION_FILL_VERTICAL=1;
	private int orientation=ORIENATION_FILL_HORIZONTAL;
	private Matrix matrix;
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
		loadAttributes(attrs);
	}
	public FitFolderImageView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		loadAttributes(attrs);
	}
	public FitFolderImageView(Context context, AttributeSet attrs){
		super(context, attrs);
		loadAttributes(attrs);
	}
	/**
	 * No attributes here, so orientation keeps the fill-horizontal default.
	 */
	public FitFolderImageView(Context context){
		super(context);
	}
	private void loadAttributes(AttributeSet attrs){
		// Falls back to fill-horizontal when the attribute is absent; the TypedArray is recycled
		// once the value is read.
		TypedArray a=getContext().obtainStyledAttributes(attrs, R.styleable.FitFolderImageView);
		orientation=a.getInteger(R.styleable.FitFolderImageView_imageOrientation, ORIENATION_FILL_HORIZONTAL);
		a.recycle();
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b){
		// Example: a 200-wide drawable in a 400-wide view with fill-horizontal gets factor 2, so
		// it is drawn at double size from the top-left corner.
		if(getDrawable()!=null){
			int widthImg=getDrawable().getIntrinsicWidth();
			int heightImg=getDrawable().getIntrinsicHeight();
			float factor=1;
			if(orientation==ORIENATION_FILL_HORIZONTAL){
				factor=(float)getMeasuredWidth()/(float)widthImg;
			}else if(orientation==ORIENATION_FILL_VERTICAL){
				factor=(float)getMeasuredHeight()/(float)heightImg;
			}
			matrix=new Matrix();
			matrix.setScale(factor, factor);
			setImageMatrix(matrix);
			setScaleType(ScaleType.MATRIX);
		}
		super.onLayout(changed, l, t, r, b);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		Drawable d=getDrawable();
		if(d!=null){
			int widthSpecMode=MeasureSpec.getMode(widthMeasureSpec);
			int heightSpecMode=MeasureSpec.getMode(heightMeasureSpec);
			int availableWidth=MeasureSpec.getSize(widthMeasureSpec);
			int availableHeight=MeasureSpec.getSize(heightMeasureSpec);
			int dwidth=d.getIntrinsicWidth();
			int dheight=d.getIntrinsicHeight();
			// Drawables without an intrinsic size report zero or a negative value and keep the
			// incoming specs.
			if(dwidth>0&&dheight>0){
				float ratioWidth=(float)dwidth/(float)dheight;
				float availableWidthF=(float)availableWidth;
				float availableHeightF=(float)availableHeight;
				if(orientation==ORIENATION_FILL_HORIZONTAL){
					// Example: a 200x100 drawable gives ratioWidth 2, so 400 available width
					// yields an exact height of 200; with fill-vertical, 300 available height
					// yields an exact width of 600.
					availableHeight=(int)(availableWidthF/ratioWidth);
					heightMeasureSpec=MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);
				}else if(orientation==ORIENATION_FILL_VERTICAL){
					availableWidth=(int)(availableHeightF*ratioWidth);
					widthMeasureSpec=MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	@Override
	public void setImageBitmap(Bitmap bm){

		if(bm==null){
			super.setImageBitmap(bm);
			return;
		}
		// Uses the current measured size, which is zero before the first measure; onLayout
		// computes the matrix again on each layout pass.
		int widthImg=bm.getWidth();
		int heightImg=bm.getHeight();
		float factor=1;
		if(orientation==ORIENATION_FILL_HORIZONTAL){
			factor=(float)getMeasuredWidth()/(float)widthImg;
		}else if(orientation==ORIENATION_FILL_VERTICAL){
			factor=(float)getMeasuredHeight()/(float)heightImg;
		}
		matrix=new Matrix();
		matrix.setScale(factor, factor);
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		super.setImageBitmap(bm);
	}

	@Override
	public void setImageDrawable(Drawable drawable){
		if(drawable==null){
			super.setImageDrawable(drawable);
			return;
		}
		int widthImg=drawable.getIntrinsicWidth();
		int heightImg=drawable.getIntrinsicHeight();
		float factor=1;
		if(orientation==ORIENATION_FILL_HORIZONTAL){
			factor=(float)getMeasuredWidth()/(float)widthImg;
		}else if(orientation==ORIENATION_FILL_VERTICAL){
			factor=(float)getMeasuredHeight()/(float)heightImg;
		}
		matrix=new Matrix();
		matrix.setScale(factor, factor);
		setImageMatrix(matrix);
		setScaleType(ScaleType.MATRIX);
		super.setImageDrawable(drawable);
	}
	/**
	 * requestLayout reruns onMeasure and onLayout so the new orientation takes effect.
	 */
	public void setOrientation(int orienation){
		this.orientation=orienation;
		this.requestLayout();
	}
}
