/*
 * Text span that sets a given Typeface object on the paint for both drawing and measuring, so
 * measured widths match the drawn glyphs. The family string goes only to the TypefaceSpan
 * superclass.
 */
package de.torrera.gui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan
{

  // Typeface object
  private final Typeface typeface;

  public CustomTypefaceSpan(final String family, final Typeface type)
  {
    super(family);
    this.typeface = type;
  }

  private static void applyTypeface(final Paint paint, final Typeface tf)
  {
    paint.setTypeface(tf);
  }

  @Override
  public void updateDrawState(final TextPaint drawState)
  {
    CustomTypefaceSpan.applyTypeface(drawState, typeface);
  }

  @Override
  public void updateMeasureState(final TextPaint paint)
  {
    CustomTypefaceSpan.applyTypeface(paint, typeface);
  }
}
