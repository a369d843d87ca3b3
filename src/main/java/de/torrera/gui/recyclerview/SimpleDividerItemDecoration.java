/*
 * Draws a thin horizontal line in the separator color under every attached child of a
 * RecyclerView. Each line is inset from both sides by the list padding plus the padding passed in.
 */
package de.torrera.gui.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.torrera.R;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Paint paint;
    private int dividerColor;
    private int dividerHeight;
    private int padding;

    public SimpleDividerItemDecoration(Context context, int padding) {
        dividerColor = context.getResources().getColor(R.color.separatorColor);
        dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.toolbarSeparatorWidth);
        this.padding = padding;
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Example: a width of 1080, no list padding and a padding of 16 give a line from x 16 to x
        // 1064.
        int dividerLeft = parent.getPaddingLeft() + padding;
        int dividerRight = parent.getWidth() - parent.getPaddingRight() - padding;

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The line starts just below the child's bottom margin and is toolbarSeparatorWidth
            // pixels tall. onDrawOver paints it after the children, so it shows on top of them.
            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + dividerHeight;

            paint.setColor(dividerColor);
            c.drawRect(dividerLeft, dividerTop, dividerRight, dividerBottom, paint);
        }
    }
}
