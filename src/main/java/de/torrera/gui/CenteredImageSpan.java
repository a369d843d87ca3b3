/*
 * Draws an image span centered vertically against the surrounding text instead of sitting on the
 * baseline. getSize reports the text's own font metrics so the image does not enlarge the line.
 * draw shifts the canvas by half the difference between the image height and the font height. When
 * the text view wraps onto several lines, draw also subtracts that view's extra line spacing.
 */
package de.torrera.gui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * Span to vertically center the image in the text line
 */
@SuppressWarnings({"unused","WeakerAccess"})
public class CenteredImageSpan extends ImageSpan
{
  // Stays null when no text view is given, which turns off the line spacing compensation in draw.
  WeakReference<TextView> textViewRef;

  /**
   * Constructor
   *
   * @param textView Text view that holds the image span, used to compensate the extra line spacing of multi-line text
   */
  public CenteredImageSpan(Drawable b, int verticalAlignment, TextView textView)
  {
    super(b, verticalAlignment);
    if(textView != null)
    {
      textViewRef = new WeakReference<>(textView);
    }
  }

  // Keeps the drawable in a weak reference and calls getDrawable again only after it has been
  // collected.
  private Drawable getCachedDrawable()
  {
    WeakReference<Drawable> wr = drawableRef;
    Drawable d = null;

    if(wr != null)
      d = wr.get();
    if(d == null)
    {
      d = getDrawable();
      drawableRef = new WeakReference<>(d);
    }

    return d;
  }
  private WeakReference<Drawable> drawableRef;

  @Override public void draw(@NonNull Canvas canvas, CharSequence text,
                             int start, int end, float x,
                             int top, int y, int bottom, @NonNull Paint paint) {
    Drawable b = getCachedDrawable();
    canvas.save();

    int transY = bottom - b.getBounds().bottom;
    // Example: an intrinsic height of 48 with ascent -32 and descent 8 gives 48 - 8 - 32 = 8, so
    // the image moves 4 px down.
    int descentInFontSize = b.getIntrinsicHeight() - paint.getFontMetricsInt().descent +
        paint.getFontMetricsInt().ascent;
    transY += descentInFontSize / 2;

    // Compensate the extra line spacing of multi-line text when a text view was passed in the constructor
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      if(textViewRef != null && textViewRef.get() != null && textViewRef.get().getLineCount() > 1)
      {
        transY = (int)(transY - textViewRef.get().getLineSpacingExtra());
      }
    }

    canvas.translate(x, transY);
    b.draw(canvas);
    canvas.restore();
  }

  @Override public int getSize(Paint paint, CharSequence text,
                               int start, int end,
                               Paint.FontMetricsInt fm) {
    Rect bounds = getCachedDrawable().getBounds();
    if(fm != null)
    {
      Paint.FontMetricsInt fmntPaint = paint.getFontMetricsInt();
      fm.ascent = fmntPaint.ascent;
      fm.descent = fmntPaint.descent;
      fm.top = fmntPaint.top;
      fm.bottom = fmntPaint.bottom;
    }
    // The span's advance width is the right edge of the drawable bounds.
    return bounds.right;
  }
}
