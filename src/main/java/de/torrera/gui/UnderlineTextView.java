/*
 * A text view that draws its text through its own StaticLayout and paints a bar under each line in
 * the current text color. onMeasure rebuilds the layout for the available width and sizes the view
 * to it plus padding. onTextChanged resets and rebuilds it, and onDraw draws the layout followed
 * by one rectangle per line.
 */
package de.torrera.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class UnderlineTextView  extends AppCompatTextView {

    private StaticLayout layout;
    private int underlineThickness;
    private Paint underlinePaint;

    public UnderlineTextView(Context context) {
        super(context);
        initialize();
    }

    public UnderlineTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public UnderlineTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Runs in the constructors and again on every text change; the paint is created only once. Bar
     * thickness is the display density truncated to whole pixels, e.g. 2.75 gives 2.
     */
    private void initialize() {
        layout = null;

        updateLayout(getWidth());

        if (underlinePaint == null) {
            underlinePaint = new Paint();
            underlinePaint.setAntiAlias(true);
        }

        float scale = getResources().getDisplayMetrics().density;
        underlineThickness = (int) (scale);
    }

    /**
     * The superclass is not called, so only the layout and the bars are drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (layout != null) {
            layout.draw(canvas);
        }

        underlinePaint.setColor(getPaint().getColor());

        float more = 0;
        if (layout.getLineCount() > 1) {
            more = layout.getSpacingAdd();
        }

        for (int i = 0; i < layout.getLineCount(); i++) {
            // The two uses of more cancel out, leaving line bottom minus thickness, and the bar
            // starts one pixel above that: line bottom 50 with thickness 2 gives a bar from 47 to
            // 49.
            float bottom = layout.getLineBottom(i) - more - underlineThickness + more;
            float left = layout.getLineLeft(i);
            float top = bottom - 1;
            float right = layout.getLineRight(i);

            canvas.drawRect(left, top, right, top + underlineThickness, underlinePaint);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width;
        int height;

        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);

        // EXACTLY and AT_MOST both lay out at the spec size minus horizontal padding, never below
        // 0; UNSPECIFIED uses the current width.
        if (mode == MeasureSpec.EXACTLY || mode == MeasureSpec.AT_MOST) {
            width = Math.max(0, size - getPaddingLeft() - getPaddingRight());
        } else {
            width = getWidth();
        }

        updateLayout(width);

        // StaticLayout reports the width it was built with, so the measured width fills the
        // available size and not only the text's own width.
        width = layout.getWidth() + getPaddingLeft() + getPaddingRight();
        height = layout.getHeight() + getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        initialize();
        invalidate();
    }

    /**
     * Rebuilds only when there is no layout yet or the width differs. The line spacing getters
     * exist from JELLY_BEAN on, and older versions use multiplier 1 and extra 0.
     */
    private void updateLayout(int width) {
        if (layout == null || layout.getWidth() != width) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layout = new StaticLayout(getText(), getPaint(), width, Layout.Alignment.ALIGN_NORMAL, getLineSpacingMultiplier(), getLineSpacingExtra(), false);
            } else {
                layout = new StaticLayout(getText(), getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            }
        }
    }
}
