/*
 * FrameLayout that caps its measured width and height at optional maxima read from the BoundedView
 * styleable. A maximum of zero leaves that axis unbounded; zero is the default, and the
 * single-argument constructor never reads attributes.
 */
package de.torrera.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import de.torrera.R;

public class BoundedFrameLayout extends FrameLayout {

    private int maxWidth = 0, maxHeight = 0;

    public BoundedFrameLayout(Context context) {
        super(context);
    }

    private void readAttributes(AttributeSet attrs) {

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.BoundedView);
        // Width comes from index 1 and height from index 0 of the styleable array, with 0 when the
        // attribute is absent.
        maxWidth = attributes.getDimensionPixelSize(1, 0);
        maxHeight = attributes.getDimensionPixelSize(0, 0);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int currentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Only shrinks the offered size and keeps its mode. With maxWidth 300, an offer of AT_MOST
        // 500 becomes AT_MOST 300, while an offer of 200 passes through unchanged.
        if (maxWidth > 0 && maxWidth < currentWidth) {
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode);
        }

        int currentHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && maxHeight < currentHeight) {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, mode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public BoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public BoundedFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    public BoundedFrameLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(attrs);
    }
}
