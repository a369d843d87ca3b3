/*
 * Page transformer that fades a page out while it moves off to the left and slides it back by half
 * its offset, which slows its apparent movement. Pages on the right or further away stay fully
 * opaque and in place. updateScreenWidth must be called before paging, because otherwise the width
 * is 0 and no translation happens.
 */
package de.torrera.gui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class SZPageTransformer implements ViewPager.PageTransformer {

    private int screenWidth;

    @Override
    public void transformPage(View view, float position) {
        final int width = this.screenWidth;
        // At position -0.4, alpha is 0.6 and the translation is +0.2 of the width, half cancelling
        // the pager's own offset.
        final float alpha = 1 - Math.min(1, Math.abs(position));
        if(position < 0 && position >= -1) {    // going from issue 1 to 0, fade back issue 1
            view.setAlpha(alpha);
            view.setTranslationX(-width * Math.min(1, position) / 2);
        } else if(position > 0 && position <= 1){ // going from issue 2 to 1, fade out issue 2
            view.setAlpha(1);
            view.setTranslationX(0);
            view.postInvalidate();
        } else { // no fade
            view.setAlpha(1);
            view.setTranslationX(0);
            view.postInvalidate();
        }
        // Pages that come to rest exactly at -1, 0 or 1 are fully reset.
        if(position == -1 || position == 0 || position == 1) {
            view.setTranslationX(0);
            view.setAlpha(1);
        }
    }

    public void updateScreenWidth(Context context){
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.screenWidth = dm.widthPixels;
    }

}
