/*
 * Text span that sets the given typeface and turns on fake bold both when text is measured and
 * when it is drawn, so the space laid out for the spanned text matches the glyphs that are drawn.
 */
package com.ixlarel.faceswap1;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class BoldTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public BoldTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    private void applyBoldTypeface(Paint paint) {
        paint.setFakeBoldText(true);
        paint.setTypeface(this.typeface);
    }

    public void updateDrawState(TextPaint drawState) {
        applyBoldTypeface(drawState);
    }

    public void updateMeasureState(TextPaint paint) {
        applyBoldTypeface(paint);
    }
}
