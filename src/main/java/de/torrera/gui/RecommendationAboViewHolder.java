/*
 * Base holder for recommendation rows: the whole item view becomes clickable, with onClick left to
 * subclasses. The left and right margins come from overridable methods, while existing top and
 * bottom margins are kept. An item without margin layout params gets wrap-content RecyclerView
 * params.
 */
package de.torrera.gui;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecommendationAboViewHolder  extends RecyclerView.ViewHolder implements View.OnClickListener {

    public RecommendationAboViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);

        ViewGroup.MarginLayoutParams lp;
        if(itemView.getLayoutParams() != null
                && itemView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams){
            lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        } else {
            lp = getDefaultLayoutMarginParams();
        }

        // getLeftMargin and getRightMargin run inside the constructor, so an override runs before
        // the subclass's own field initializers have run.
        lp.setMargins(getLeftMargin(), lp.topMargin, getRightMargin(), lp.bottomMargin);
        itemView.setLayoutParams(lp);
    }

    protected ViewGroup.MarginLayoutParams getDefaultLayoutMarginParams(){
        return new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    protected int getLeftMargin(){
        return 0;
    }

    protected int getRightMargin(){
        return 0;
    }
}
