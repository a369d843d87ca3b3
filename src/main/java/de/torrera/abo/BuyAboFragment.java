/*
 * Lists four subscription offers (test, monthly, student and print) as tappable items in a
 * FlexboxLayout. A tap opens the offer's URL in a WebViewDialogFragment and sends tracking events.
 * The "argMainItem" argument, set by AboFragment, picks main or secondary layouts for the fragment
 * and its items, and it also picks the event tokens. Main items send one token per offer, while
 * secondary items choose a token set from ARG_PRODUCT: "SZ", "SZM" or any other non-null product.
 * loadContent rebuilds the list from scratch and runs from onCreateView when arguments exist, from
 * setArguments once the view exists, and from onResume if it has not run yet.
 */
package de.torrera.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import de.torrera.Consts;
import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZFragment;
import de.torrera.WebViewDialogFragment;
import de.torrera.model.tracking.AdjustManager;

import java.util.ArrayList;
import java.util.List;

public class BuyAboFragment extends SZFragment {

    /**
     * Stays null until the first loadContent, and onResume uses that null to mean the offers are
     * not built yet.
     */
    private List<OfferViewHolder> offerViews = null;

    private FlexboxLayout offerContainer;

    /**
     * Built directly by addOffer instead of by an adapter. Each holder stores its offer URL and
     * treats the whole item view as the tap target.
     */
    private class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private String url;
        private View itemView;

        private TextView titleView;

        public OfferViewHolder(View view) {
            super(view);
            itemView = view;
            itemView.setClickable(true);
            itemView.setOnClickListener(this);

            titleView = (TextView)view.findViewById(R.id.buyAboItemTitle);
            TextView priceView = (TextView)view.findViewById(R.id.buyAboItemPrice);
        }

        /**
         * titleText is a string resource id; the resolved text is read back on a click to serve as
         * the dialog title.
         */
        private void bind(String url, int titleText){
            this.url = url;
            titleView.setText(titleText);
        }

        @Override
        public void onClick(View v) {
            openOffer(url, titleView.getText());
        }
    }

    protected boolean isMainItem(){
        // With no arguments at all the fragment counts as main (true), while a bundle without the
        // flag counts as secondary (false).
        return getArguments() != null ? getArguments().getBoolean("argMainItem", false) : true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The outer layout is chosen once at inflation, whereas item layouts are chosen again on
        // each loadContent.
        View root = inflater.inflate(isMainItem() ? R.layout.buy_abo_fragment_main : R.layout.buy_abo_fragment_secondary, container, false);
        offerContainer = (FlexboxLayout)root.findViewById(R.id.aboOfferContainer);

        if (getArguments() != null)
            loadContent();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (offerViews == null)
            loadContent();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

        if (getView() != null)
            loadContent();
    }

    private OfferViewHolder addOffer(LayoutInflater inflater, int layout, String url, int titleRes){
        // Inflates without attaching so that the container's layout params apply, then adds the
        // view by hand, keeping offerViews in display order.
        View view = inflater.inflate(layout, offerContainer, false);
        OfferViewHolder holder = new OfferViewHolder(view);
        holder.bind(url, titleRes);
        offerViews.add(holder);
        offerContainer.addView(view);
        return holder;
    }

    /**
     * Needs offerContainer from onCreateView, which is why setArguments calls it only once a view
     * exists. Clearing the container and the list first means repeated calls replace the four
     * offers instead of adding more.
     */
    private synchronized void loadContent(){

        if (offerViews == null)
            offerViews = new ArrayList<>();

        offerContainer.removeAllViews();
        offerViews.clear();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Secondary fragments use the light item layout.
        int layout = isMainItem() ? R.layout.buy_abo_item : R.layout.buy_abo_item_light;

        addOffer(inflater, layout, Consts.get.ABO_TEST_URL, R.string.aboOfferTest);
        addOffer(inflater, layout, Consts.get.ABO_MONATS_URL, R.string.aboOfferMonats);
        addOffer(inflater, layout, Consts.get.ABO_STUDENTEN_URL, R.string.aboOfferStundenten);
        addOffer(inflater, layout, Consts.get.ABO_PRINT_URL, R.string.aboOfferPrint);
    }

    private void openOffer(String url, CharSequence name) {

        WebViewDialogFragment frag = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("argUrl", url);
        if (name != null)
            args.putString("argTitle", name.toString());
        frag.setArguments(args);
        frag.show(getMainActivity().getSupportFragmentManager(), "modal");

        //send ADJUST events on buying events
        if (isMainItem()) {
            //global
            if (url.equals(Consts.get.ABO_TEST_URL)) { //testabo
                SZApp.get().getAdjust().trackEvent(AdjustManager.ABO_ANGEBOTE_14TAGE_KOSTENFREI_TOKEN);
            } else if (url.equals(Consts.get.ABO_MONATS_URL)) { //Monatsabo
                SZApp.get().getAdjust().trackEvent(AdjustManager.ABO_ANGEBOTE_MONATS_ZUGANG_TOKEN);
            }else if (url.equals(Consts.get.ABO_STUDENTEN_URL)) { //Studentenabo
                SZApp.get().getAdjust().trackEvent(AdjustManager.ABO_ANGEBOTE_STUDENTEN_ABO_TOKEN);
            } else if (url.equals(Consts.get.ABO_PRINT_URL)) { //Print Upgrade
                SZApp.get().getAdjust().trackEvent(AdjustManager.ABO_ANGEBOTE_PRINTERWEITERUNG_TOKEN);
            }
        } else if (getArguments() != null) {
            //check if abo for SZ or SZM
            String product = getArguments().getString(AboFragment.ARG_PRODUCT, null);

            // Unlike the cover check, this comparison is case-sensitive, so only exactly "SZ" or
            // "SZM" select those sets.
            if (product != null && product.equals("SZ")) {
                if (url.equals(Consts.get.ABO_TEST_URL)) { //testabo
                    SZApp.get().getAdjust().trackEvent("dtthz0");
                } else if (url.equals(Consts.get.ABO_MONATS_URL)) { //Monatsabo
                    SZApp.get().getAdjust().trackEvent("d27sh2");
                } else if (url.equals(Consts.get.ABO_STUDENTEN_URL)) { //Studentenabo
                    SZApp.get().getAdjust().trackEvent("5yl4tw");
                } else if (url.equals(Consts.get.ABO_PRINT_URL)) { //Print Upgrade
                    SZApp.get().getAdjust().trackEvent("ybyufz");
                }
            } else if (product != null && product.equals("SZM")) {
                if (url.equals(Consts.get.ABO_TEST_URL)) { //testabo
                    SZApp.get().getAdjust().trackEvent("mj6hbh");
                } else if (url.equals(Consts.get.ABO_MONATS_URL)) { //Monatsabo
                    SZApp.get().getAdjust().trackEvent("r20431");
                } else if (url.equals(Consts.get.ABO_STUDENTEN_URL)) { //Studentenabo
                    SZApp.get().getAdjust().trackEvent("4qqhor");
                } else if (url.equals(Consts.get.ABO_PRINT_URL)) { //Print Upgrade
                    SZApp.get().getAdjust().trackEvent("eom2o9");
                }
            } else if (product != null) {
                if (url.equals(Consts.get.ABO_TEST_URL)) { //testabo
                    SZApp.get().getAdjust().trackEvent("rjnbw5");
                } else if (url.equals(Consts.get.ABO_MONATS_URL)) { //Monatsabo
                    SZApp.get().getAdjust().trackEvent("s3364x");
                } else if (url.equals(Consts.get.ABO_STUDENTEN_URL)) { //Studentenabo
                    SZApp.get().getAdjust().trackEvent("7k1w7q");
                } else if (url.equals(Consts.get.ABO_PRINT_URL)) { //Print Upgrade
                    SZApp.get().getAdjust().trackEvent("lg0o72");
                }
            }
        }

        // Sent for every offer tap with a title, whatever the main flag or product, and labelled
        // with the offer's displayed title.
        if (name != null) {
            SZApp.get().getGA().trackEvent("aboangebot_bubble", name.toString());
        }
    }

}
