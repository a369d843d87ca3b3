/*
 * Runs the kiosk screen. It shows the newest issues in up to three cover slots, a horizontal list
 * of recommended stored documents that can start with a subscription bubble, a strip of ads, and
 * login and subscription buttons. onCreateView binds the views and builds the cover holders, and
 * the number of holders sets how many main issues are requested from the kiosk model. onResume
 * registers for app events and calls the reload methods. uiEvent then sends each event to the
 * reload that depends on it. Clicks open a dialog or a document and then record tracking events.
 */
package de.torrera;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.Ad;
import com.obnomex.p4p.model.AdsModel;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.thumbs.ThumbsManager;

import de.torrera.abo.AboTestFragment;
import de.torrera.abo.DemoFragment;
import de.torrera.gui.DocumentViewHolder;
import de.torrera.gui.RecommendationAboViewHolder;
import de.torrera.model.ModelHelper;
import de.torrera.model.tracking.AdjustManager;
import de.torrera.model.tracking.c1sdk.C1;
import de.torrera.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is the click listener for its buttons and the receiver for the app events it
 * registers for in onResume.
 */
public class KioskFragment extends SZFragment implements EvReceiver,View.OnClickListener {
    private View mLoginContainer;
    private View mLoggedInContainer;
    private View mAdsContainer;

    private View mLoginButton;
    private View mTestButton;
    private View mAbosButton;
    private View mDemoButton;

    private View mLoggedInUsername;
    private TextView mLoggedInUsernameTxt;

    private RecyclerView mRecyclerView;
    private RecyclerView mAdsRecyclerView;

    private DocumentAdapter mAdapter;
    private AdsAdapter mAdsAdapter;

    /**
     * Filled in onCreateView, in the order main, small, secondary small, and only for the layouts
     * the inflated screen contains. Its size is the number of main issues reloadDocs asks the
     * model for, and index i shows mainIssues[i].
     */
    private List<KioskCoverHolder> mMainCovers = new ArrayList<KioskCoverHolder>();

    /**
     * The container is hidden when there is no ads model or its list is empty. The adapter is then
     * cleared with null so that no stale ads stay bound.
     */
    private void reloadAds(){
        AdsModel adsModel = App.get().getState().getAdsModel();
        if(adsModel != null && adsModel.getAds().size() > 0){
            mAdsContainer.setVisibility(View.VISIBLE);
            mAdsAdapter.setAds(adsModel.getAds());
        } else {
            mAdsContainer.setVisibility(View.GONE);
            mAdsAdapter.setAds(null);
        }
    }

    /**
     * Fills the cover slots from the kiosk model's main issues and the recommendation list from
     * its recommended issues, both resolved against the local archive. If either model is missing,
     * every slot and the list are cleared.
     */
    private void reloadDocs(){
        KioskModel kioskModel = App.get().getState().getKioskModel();
        ArchiveModel local = App.get().archive();
        if(kioskModel != null && local != null){
            // For example, a layout with all three cover views gives 3, while one with only the
            // main cover gives 1, so the model is asked for that many groups.
            int coverCount = mMainCovers.size();

            final List<KioskModel.KioskPdfGroup> mainIssues = kioskModel.getMainIssues(coverCount);
            List<PdfDocument> recommendedIssues = kioskModel.getRecommendedIssues(coverCount);

            // Runs to the longer of the two lists. A holder with no matching issue gets null and
            // is blanked. An issue with no holder is skipped. For example, 3 holders and 2 issues
            // clear the third holder.
            for(int i = 0; i < mMainCovers.size() || i < mainIssues.size(); i++){
                KioskCoverHolder coverHolder = null;
                if(i < mMainCovers.size()){
                    coverHolder =  mMainCovers.get(i);
                }
                KioskModel.KioskPdfGroup group = null;
                if(i < mainIssues.size()){
                    group = mainIssues.get(i);
                }
                if(coverHolder != null){
                    coverHolder.setKioskPdfGroup(group,local);
                }
            }

            // Recommended issues are mapped to the archive's stored documents before they reach
            // the adapter.
            List<PdfDocument> adapterDocs = local.getStoredDocuments(recommendedIssues,null);
            mAdapter.setDocuments(adapterDocs);

            // Issues are marked as displayed only while the activity is resumed, and only after a
            // 3000 ms delay. The runnable uses the final mainIssues list captured here, not a
            // later reload.
            if(getMainActivity() != null && getMainActivity().isResumedAux()) {
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        for (KioskModel.KioskPdfGroup group : mainIssues) {
                            KioskModel.setNewIssueOnKioskDisplayed(group.getDocument());
                        }
                    }
                }, 3000);
            }

        } else {
            // Reached when the kiosk model or the archive is null. Passing a null group makes each
            // holder clear its cover and hide its more-text.
            for(int i = 0; i < mMainCovers.size(); i++){
                mMainCovers.get(i).setKioskPdfGroup(null,local);
            }
            mAdapter.setDocuments(null);
        }
    }
    
    /**
     * The test and subscription buttons and their spacers are shown or hidden together, depending
     * on whether external subscriptions are disabled. The spacers may be missing from a layout, so
     * they are null-checked. The demo button is left as it is.
     */
    private void reloadExtenalAboButtons(){
        boolean disabled = SZApp.get().externalAboDisabled();

        mTestButton.setVisibility(disabled ? View.GONE : View.VISIBLE);

        View kioskTestSpacing = getView().findViewById(R.id.kioskTestSpacing);
        if(kioskTestSpacing != null){
            kioskTestSpacing.setVisibility(disabled ? View.GONE : View.VISIBLE);
        }

        mAbosButton.setVisibility(disabled ? View.GONE : View.VISIBLE);

        View mAbosContainerSplit = getView().findViewById(R.id.kioskAboSpacing);
        if(mAbosContainerSplit != null){
            mAbosContainerSplit.setVisibility(disabled ? View.GONE : View.VISIBLE);
        }
        
    }

    /**
     * Swaps the logged-in and login containers. The name row is shown only when a non-empty full
     * name is available; otherwise its text is cleared.
     */
    private void reloadLogin(){
        boolean isLoggedIn = App.get().sso().isLoggedIn();

        if(isLoggedIn){
            String fullName =  App.get().sso().getLoggedInFullname();
            if(fullName != null && fullName.length() > 0){
                mLoggedInUsername.setVisibility(View.VISIBLE);
                mLoggedInUsernameTxt.setText(fullName);
            } else {
                mLoggedInUsername.setVisibility(View.GONE);
                mLoggedInUsernameTxt.setText(null);
            }

            mLoggedInContainer.setVisibility(View.VISIBLE);
            mLoginContainer.setVisibility(View.GONE);
        } else {
            mLoggedInUsernameTxt.setText(null);
            mLoggedInUsername.setVisibility(View.GONE);

            mLoggedInContainer.setVisibility(View.GONE);
            mLoginContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        if(view == mLoginButton){

            getMainActivity().showLoginDialog();
            SZApp.get().getAdjust().trackEvent(AdjustManager.SZ_LOGIN_TOKEN);
            SZApp.get().getGA().trackEvent("login",null);
        } else if(view == mTestButton){

            // The test and demo popups get an empty argument bundle and share the "bigPopup" tag.
            AboTestFragment aboTestFragment = new AboTestFragment();
            Bundle args = new Bundle();

            aboTestFragment.setArguments(args);
            aboTestFragment.show(getActivity().getSupportFragmentManager(), "bigPopup");

            SZApp.get().getAdjust().trackEvent(AdjustManager.TESTEN_TOKEN);
            SZApp.get().getGA().trackEvent("testen",null);
        } else if (view == mDemoButton) {

            DemoFragment demoFragment = new DemoFragment();
            Bundle args = new Bundle();

            demoFragment.setArguments(args);
            demoFragment.show(getActivity().getSupportFragmentManager(), "bigPopup");

            SZApp.get().getAdjust().trackEvent(AdjustManager.DEMOVERSION_TOKEN);
            SZApp.get().getGA().trackEvent("demo",null);
        } else if (view == mAbosButton) {

            getMainActivity().showAboDialog(null, null);

            SZApp.get().getAdjust().trackEvent(AdjustManager.ABO_TOKEN);
            SZApp.get().getGA().trackEvent("alle_angebote",null);

        } else if (view == mLoggedInUsernameTxt) {
            // A tap on the logged-in name opens settings on the subscriptions screen.
            getMainActivity().gotoSettingsFragment(SettingsFragment.SettingsScreenType.ABOS);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.kiosk_fragment, container,false);

        mLoginContainer = root.findViewById(R.id.kioskLoginContainer);
        mLoggedInContainer = root.findViewById(R.id.kioskLoggedInContainer);

        mLoginButton = root.findViewById(R.id.kioskLoginBtn);
        mLoginButton.setOnClickListener(this);

        mTestButton = root.findViewById(R.id.kioskTestBtn);
        mTestButton.setOnClickListener(this);

        mDemoButton = root.findViewById(R.id.kioskDemoBtn);
        mDemoButton.setOnClickListener(this);

        mAbosButton = root.findViewById(R.id.kioskAbosBtn);
        mAbosButton.setOnClickListener(this);


        mLoggedInUsername = root.findViewById(R.id.kioskLoggedInUsername);
        mLoggedInUsernameTxt = (TextView)root.findViewById(R.id.kioskLoggedInNameTxt);
        mLoggedInUsernameTxt.setOnClickListener(this);

        // Cleared before refilling because the view can be recreated for the same fragment
        // instance, and old holders would otherwise stay in the list and raise the requested issue
        // count.
        mMainCovers.clear();

        View mainCoverView = root.findViewById(R.id.kioskMainCoverLayout);
        View smallCover = root.findViewById(R.id.kioskSmallCoverLayout);
        View smallCover2 = root.findViewById(R.id.kioskSmallCoverLayoutSecondary);

        // Add order decides slot order: the main cover takes the first issue, then the small
        // covers take the next ones.
        if(mainCoverView != null) mMainCovers.add(new MainCoverHolder(mainCoverView));
        // Only the first small cover shows its more-items layout. The labels "1" and "2" are sent
        // as the GA label when "more" is tapped.
        if(smallCover != null) mMainCovers.add(new SmallCoverHolder(smallCover, "1",true));
        if(smallCover2 != null) mMainCovers.add(new SmallCoverHolder(smallCover2, "2", false));

        mRecyclerView  = (RecyclerView)root.findViewById(R.id.kioskRecommendationRecyclerView);
        mAdsContainer = root.findViewById(R.id.kioskAdsContainer);
        mAdsRecyclerView  = (RecyclerView)root.findViewById(R.id.kioskAdsRecyclerView);

        mAdapter = new DocumentAdapter();
        mRecyclerView.setAdapter(mAdapter);

        mAdsAdapter = new AdsAdapter();
        mAdsRecyclerView.setAdapter(mAdsAdapter);

        return root;
    }

    @Override
    protected MainActivity.DOCUMENT_OPEN_RESULT onDocumentClicked(final PdfDocument doc, boolean longClick) {
        MainActivity.DOCUMENT_OPEN_RESULT res =  super.onDocumentClicked(doc, longClick);
        if(doc != null){
            if(doc.getProduct() != null){
                if(doc.isUpdated()){
                    SZApp.get().getGA().trackEvent("aktualisieren",ModelHelper.gaDocumentId(doc));
                } else {
                    SZApp.get().getGA().trackEvent(ModelHelper.gaProduct(doc) + "_cover",ModelHelper.gaLoginState());
                }
            }
        }
        return res;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("evAppInitDone",this);
        EV.register("evArchivDeleteTaskDone",this);
        EV.register("evOldIssuesAutoDeleteTaskDone", this);

        EV.register("evDocAccessUpdated",this);
        EV.register("evSSOStateChanged",this);
        EV.register("evAdsUpdated",this);

        reloadDocs();
        reloadAds();
        reloadLogin();

        SZApp.get().getGA().trackScreen(getActivity(),"kiosk", getClass().getName());
        SZApp.get().getFirebase().trackScreen(getActivity(),"Kiosk", getClass().getName());
        C1.get().trackEvent("kiosk");

        reloadExtenalAboButtons();
    }

    @Override
    public boolean uiEvent(final String code, final Object data) {
        if(!isAdded()){ return false; }

        if(code == null) return false;

        switch (code){
            case "evAppInitDone":
                AppState state = (AppState)data;
                if(state == null) return true;

                // Only a successful init, fresh or cached, triggers the full reload; other status
                // codes leave the screen as it is.
                if(state.getStatusCode() == AppState.INIT_OK
                        || state.getStatusCode() == AppState.INIT_OK_CACHED
                        ) {
                    reloadDocs();
                    reloadLogin();
                    reloadAds();
                    reloadExtenalAboButtons();
                }
                break;
            case "evArchivDeleteTaskDone":
            case "evOldIssuesAutoDeleteTaskDone":
            case "evDocAccessUpdated":
                reloadDocs();
                break;
            case "evSSOStateChanged":
                reloadLogin();
                break;
            case "evAdsUpdated":
                reloadAds();
                break;
        }
        return isResumed() && isVisible();
    }

    /**
     * Base for the cover slots. It keeps the kiosk group it shows so that "more" can find the
     * group's document. The more-text view is optional when the holder is built, which is why the
     * constructor null-checks it.
     */
    private abstract class KioskCoverHolder extends DocumentViewHolder{
        private TextView mMoreTxt;
        private KioskModel.KioskPdfGroup group;

        KioskCoverHolder(View rootView){
            super(rootView);

            mMoreTxt = (TextView)rootView.findViewById(R.id.issueItemMoreTxt);
            if(mMoreTxt != null) {
                mMoreTxt.setOnClickListener(this);
            }
        }

        /**
         * Label sent with the "weitere_sz" event; each subclass supplies its own.
         */
        protected abstract String gaWeiterLabel();

        @Override
        public Fragment getFragment() {
            return KioskFragment.this;
        }

        /**
         * Example: a group with two extra documents shows the more-text, a group with none hides
         * it, and a null group blanks the cover.
         */
        private void setKioskPdfGroup(KioskModel.KioskPdfGroup group, ArchiveModel local) {
            this.group = group;
            if(this.group == null || local == null) {
                setDocumentItem(null);
                mMoreTxt.setVisibility(View.GONE);
            } else {
                setDocumentItem(local.getStoredDocument(this.group.getDocument(),null));
                if(this.group.getMoreDocuments().size() > 0){
                    mMoreTxt.setVisibility(View.VISIBLE);
                } else {
                    mMoreTxt.setVisibility(View.GONE);
                }
            }
        }

        /**
         * "More" opens a popup for the group's document, passing its issue id and product. Any
         * other click opens the bound document if there is one.
         */
        @Override
        public void onClick(View view) {
            if(view == mMoreTxt){
                PdfDocument doc = group.getDocument();
                if(doc != null){
                    KioskMoreFragment moreFragment = new KioskMoreFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("argDocumentId", doc.getIssueId());
                    arguments.putString("argProduct", doc.getProduct());
                    moreFragment.setArguments(arguments);
                    moreFragment.show(getFragmentManager(),"bigPopup");

                    SZApp.get().getGA().trackEvent("weitere_sz", gaWeiterLabel());
                }
            } else {
                if(getDocument() != null){
                    onDocumentClicked(getDocument(),false);
                }
            }
        }
    }

    /**
     * Cover size depends on the device: a smartphone always uses MEDIUM, and a larger device uses
     * LARGE in portrait and MEDIUM in landscape.
     */
    private class MainCoverHolder extends KioskCoverHolder {

        MainCoverHolder(View rootView) {
            super(rootView);
        }

        /**
         * The main cover sends no label with its "more" event.
         */
        @Override
        protected String gaWeiterLabel() {
            return null;
        }

        @Override
        public PdfDocument.CoverType getCoverType() {
            if(isSmartphone()) {
                return PdfDocument.CoverType.MEDIUM;
            } else {
                if(isPortrait()) {
                    return PdfDocument.CoverType.LARGE;
                } else {
                    return PdfDocument.CoverType.MEDIUM;
                }
            }
        }
    }

    /**
     * Small cover slot. The flag passed in decides once, when the holder is built, whether its
     * more-items layout is visible.
     */
    private class SmallCoverHolder extends KioskCoverHolder {
        protected View mMoreLayout;
        private String mWeitereLabel;
        private boolean mShowMoreItems;

        SmallCoverHolder(View rootView, String weitereLabel, boolean showMoreItems) {
            super(rootView);
            mWeitereLabel = weitereLabel;
            mShowMoreItems = showMoreItems;

            mMoreLayout = rootView.findViewById(R.id.issueItemMoreLayout);
            if(mMoreLayout != null) {
                if(mShowMoreItems) {
                    mMoreLayout.setVisibility(View.VISIBLE);
                } else {
                    mMoreLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected String gaWeiterLabel() {
            return mWeitereLabel;
        }

        @Override
        public PdfDocument.CoverType getCoverType() {
            return PdfDocument.CoverType.SMALL;
        }
    }

    /**
     * Reuses the cover-holder views to show an ad instead of a document. Its tracking label is the
     * ad's content URL.
     */
    private class AdViewHolder extends KioskCoverHolder {
        protected Ad mAd;

        public AdViewHolder(View rootView) {
            super(rootView);
        }

        @Override
        protected String gaWeiterLabel() {
            if(mAd != null) {
                return mAd.getContentUrl();
            } else {
                return null;
            }
        }

        @Override
        public PdfDocument.CoverType getCoverType() {
            return PdfDocument.CoverType.SMALL;
        }

        @Override
        public Fragment getFragment() {
            return KioskFragment.this;
        }

        /**
         * A null ad hides the whole item and drops the cached cover URL. An ad with no cover URL
         * shows the "ad" placeholder for this cover type.
         */
        public void setAdItem(Ad ad) {
            mAd = ad;
            if (mAd != null) {
                mRootView.setVisibility(View.VISIBLE);
                if(mTitleTxt != null){
                    mTitleTxt.setText(mAd.getName());
                }
                String coverUrl = mAd.getCoverUrl();
                PdfDocument.CoverType coverType = getCoverType();

                if(coverUrl != null && coverUrl.length() > 0 ){
                    // Loads the cover again unless the URL matches the cached one (ignoring case)
                    // and a drawable that is not a BitmapDrawable is already shown. The image is
                    // cleared first so the old cover does not stay visible while loading.
                    if(mCachedCoverUrl == null ||
                            !coverUrl.equalsIgnoreCase(mCachedCoverUrl) ||
                            mCover.getDrawable() == null ||
                            mCover.getDrawable() instanceof BitmapDrawable){
                        mCover.setImageBitmap(null);
                        ThumbsManager.get().loadImage(getFragment(), coverUrl, coverUrl, mCover, this);
                    }
                } else {
                    mCover.setImageBitmap(null);
                    mCover.setImageResource(getCoverPlaceholderResource(coverType, "ad"));
                    mCachedCoverUrl = null;
                }
            } else {
                mRootView.setVisibility(View.GONE);
                mCover.setImageBitmap(null);
                mCachedCoverUrl = null;
            }
        }

        /**
         * Opens the ad's content URL in a web dialog only when it is non-empty and passes
         * URLUtil.isValidUrl. Otherwise the click does nothing.
         */
        @Override
        public void onClick(View view) {
            if(mAd != null) {
                String url = mAd.getContentUrl();
                if(url != null && url.length() != 0 && URLUtil.isValidUrl(url)) {
                    WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("argUrl", url);
                    args.putString("argTitle", mAd.getName());
                    webViewDialogFragment.setArguments(args);
                    webViewDialogFragment.show(getActivity().getSupportFragmentManager(), "modal");

                    SZApp.get().getGA().trackEvent("supplement", gaWeiterLabel());
                }
            }

        }
    }

    /**
     * Copies the given ads into its own list, so a later change to the caller's list has no effect
     * until setAds is called again.
     */
    private class AdsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<Ad> ads = new ArrayList<>();

        AdsAdapter(){
            setHasStableIds(true);
        }

        private Ad getAdAt(int pos){
            if(pos >= 0 && pos < ads.size()){
                return ads.get(pos);
            }
            return null;
        }

        void setAds(List<Ad> issues){
            ads.clear();
            if(issues != null){
                ads.addAll(issues);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return ads.size();
        }

        /**
         * Uses the ad's hashCode as the stable id, and -1 for a position outside the list.
         */
        @Override
        public long getItemId(int position) {
            Ad doc = getAdAt(position);
            if(doc != null) {
                return doc.hashCode();
            }
            return -1;
        }

        /**
         * The view type is the layout resource id itself, so onCreateViewHolder can inflate it
         * directly.
         */
        @Override
        public int getItemViewType(int position) {
            return R.layout.kiosk_item_ad;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AdViewHolder) {
                ((AdViewHolder) holder).setAdItem(getAdAt(position));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View aViewHolder = LayoutInflater.from(context).inflate(viewType, parent, false);

            return new AdViewHolder(aViewHolder);
        }
    }

    /**
     * Keeps the caller's list by reference. When the bubble is shown, it sits at position 0 and
     * every document moves one position down.
     */
    private class DocumentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<PdfDocument> docs;

        DocumentAdapter(){
            setHasStableIds(true);
        }

        /**
         * Example: with the bubble and 3 documents the count is 4. Position 0 becomes -1 and
         * returns null; position 1 returns docs[0].
         */
        private PdfDocument getDocumentAt(int position){
            if(shouldShowAboItem()){
                position = position - 1;
            }
            if(position >= 0 && position < docs.size()){
                return docs.get(position);
            }
            return null;
        }

        /**
         * Read on every call, so item positions follow the current login state and the
         * external-subscription setting.
         */
        private boolean shouldShowAboItem(){
            return !App.get().sso().isLoggedIn() && !SZApp.get().externalAboDisabled();
        }

        void setDocuments(List<PdfDocument> issues){
            this.docs = issues;
            notifyDataSetChanged();
        }

        /**
         * With no documents the list holds only the bubble, when it is shown, or is empty.
         */
        @Override
        public int getItemCount() {
            int aboCount = shouldShowAboItem() ? 1 : 0;
            if (docs == null) {
                return aboCount;
            }
            return docs.size() + aboCount;
        }

        @Override
        public long getItemId(int position) {
            PdfDocument doc = getDocumentAt(position);
            if(doc != null) {
                return doc.hashCode();
            }
            return -1;
        }

        /**
         * Position 0 uses the bubble layout only while the bubble is shown; every other position
         * uses the recommendation layout.
         */
        @Override
        public int getItemViewType(int position) {
            if(shouldShowAboItem() && position == 0) {
                return R.layout.recommendation_abo_item;
            } else {
                return R.layout.kiosk_item_recommendation;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof DocumentViewHolder){
                ((DocumentViewHolder) holder).setDocumentItem(getDocumentAt(position));
            }
        }

        /**
         * Any view type other than the recommendation layout produces the bubble holder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View aViewHolder = LayoutInflater.from(context).inflate(viewType, parent, false);

            if(viewType == R.layout.kiosk_item_recommendation){

                return new IssueViewHolder(aViewHolder);
            }

            return new AboBubbleViewHolder(aViewHolder);
        }
    }

    /**
     * Recommendation item: a small cover that opens its document when tapped.
     */
    private class IssueViewHolder extends DocumentViewHolder {

        IssueViewHolder(View rootView) {
            super(rootView);
        }

        @Override
        public PdfDocument.CoverType getCoverType() {
            return PdfDocument.CoverType.SMALL;
        }

        @Override
        public Fragment getFragment() {
            return KioskFragment.this;
        }

        @Override
        public void onClick(View view) {
            if(getDocument() != null){
                onDocumentClicked(getDocument(),false);
            }
        }
    }

    /**
     * Subscription bubble at the start of the recommendation list.
     */
    private class AboBubbleViewHolder extends RecommendationAboViewHolder {
        AboBubbleViewHolder(View root){
            super(root);
        }

        /**
         * Takes the list's left padding away from the default margin. Example: a 24px margin with
         * 16px padding gives 8px on the left, and getRightMargin returns 16px.
         */
        @Override
        protected int getLeftMargin(){
            int defaultMargin = getResources().getDimensionPixelSize(R.dimen.itemRecommendationAboMargin);
            return defaultMargin - mRecyclerView.getPaddingLeft();
        }

        @Override
        protected int getRightMargin(){
            return mRecyclerView.getPaddingLeft();
        }

        /**
         * Opens the fixed test-offer URL in a web dialog, then records the bubble tap in Adjust
         * and GA.
         */
        @Override
        public void onClick(View view) {
            WebViewDialogFragment webViewDialogFragment = new WebViewDialogFragment();
            Bundle args = new Bundle();
            args.putString("argUrl", Consts.get.ABO_TEST_URL);
            args.putString("argTitle", getString(R.string.aboOfferTest));
            webViewDialogFragment.setArguments(args);
            webViewDialogFragment.show(getActivity().getSupportFragmentManager(), "modal");

            SZApp.get().getAdjust().trackEvent(AdjustManager.ABO_BUBBLE_14TAGE_KOSTENFREI_TOKEN);
            SZApp.get().getGA().trackEvent("aboangebot_bubble", getString(R.string.recommendationInfo));
        }
    }
}
