/*
 * Shows one issue's cover with a price-labelled buy button, a preview button and login or
 * permission hints, and runs the purchase and restore flow for that issue. The issue comes from
 * the "argIssue" argument or, failing that, the first main kiosk issue, and is swapped for the
 * archive's stored copy. Its single-purchase product is queued in the static loadedSkus map, and
 * LoadPricesTask asks BasePayLib for SKUs that are still missing. payLibItemDataLoaded fills the
 * map and refreshes the button on the UI thread. A buy click runs PurchaseTask, and the outcomes
 * arrive through uiEvent, which hides dialogs, switches to a restore when the item is already
 * owned and closes the parent DialogFragment once access exists.
 */
package de.torrera.abo;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.KioskModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.paylib.BasePayLib;
import com.obnomex.paylib.NoPayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.uilib.FitFolderImageView;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.SZFragment;
import de.torrera.gui.DocumentViewHolder;
import de.torrera.model.ModelHelper;
import de.torrera.model.tracking.AdjustManager;
import de.torrera.settings.SettingsFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BuySingleIssueFragment extends SZFragment implements BasePayLib.PayLibItemDataListener, EvReceiver, View.OnClickListener
{

    /**
     * Blocking dialog for a running purchase. It is built lazily and set back to null on every
     * hide, so the next show builds a fresh one.
     */
    private ProgressDialog dialog = null;
    /**
     * Restore dialog shown after an already-owned failure. It is built and cleared the same way as
     * dialog.
     */
    private ProgressDialog restoreDialog = null;

    /**
     * Product to buy. It is null when the document has none or when App.ignoreProductOnPurchase
     * rejects its id, and a null value hides the buy button.
     */
    private AboProduct mSingleIssueProduct;

    private IssueCoverHolder mDocumentHolder;
    private View mPreviewButton;
    private TextView mBuyButton;
    private TextView mNotLoggedInView;
    private TextView mLoggedInNoPermissionView;
    /**
     * Set when the user taps the login link. From then on checkForPendingDocument closes the popup
     * once access exists.
     */
    private boolean mPendingDocument = false;

    /**
     * Static, so every instance shares it. The key is a product and the value stays null until its
     * SKU data has loaded. The lookups below match keys by product id ignoring case, while
     * loadSkus uses the map's own key equality.
     */
    public static HashMap<AboProduct, SkuItem> loadedSkus = new HashMap<AboProduct, SkuItem>();
    /**
     * Boolean argument that picks the main or secondary layout.
     */
    public static final String ARG_MAIN_ITEM = "argMainItem";

    private PdfDocument mDocument;

    /**
     * Only acts after a login started from this fragment's link. If access to mDocument now
     * exists, it posts "evPayLibPurchaseSuccessAfterLogin" with the document and dismisses an
     * enclosing DialogFragment.
     */
    private void checkForPendingDocument()
    {
        if (mPendingDocument)
        {
            if (mDocument != null && App.get().abo().hasDocAccess(mDocument))
            {
                EV.post("evPayLibPurchaseSuccessAfterLogin", mDocument);
                if (getParentFragment() != null && (getParentFragment() instanceof DialogFragment))
                {
                    ((DialogFragment) getParentFragment()).dismiss();
                }
            }
        }
    }

    /**
     * Not logged in shows only the login hint. Logged in without access shows only the
     * no-permission hint. With access, both hints are hidden. The views come from onCreateView, so
     * this must run after it.
     */
    private void checkLoginState()
    {
        if (App.get().sso().isLoggedIn() == false)
        {
            mLoggedInNoPermissionView.setVisibility(View.GONE);
            mNotLoggedInView.setVisibility(View.VISIBLE);
        }
        else
        {
            if (App.get().abo().hasDocAccess(mDocument) == false)
            {
                mLoggedInNoPermissionView.setVisibility(View.VISIBLE);
                mNotLoggedInView.setVisibility(View.GONE);
            }
            else
            {
                mLoggedInNoPermissionView.setVisibility(View.GONE);
                mNotLoggedInView.setVisibility(View.GONE);
            }
        }
    }

    private void loadContent()
    {
        PdfDocument document = null;
        if (getArguments() != null)
        {
            document = getArguments().getParcelable("argIssue");
            getArguments().getString("argProduct", null);
        }
        // Fallback when the arguments carry no issue: take the document of the first group from
        // getMainIssues(1). Each step is null-checked, so missing state just leaves document null.
        if (document == null && App.get().getState() != null && App.get().getState().getKioskModel() != null)
        {
            List<KioskModel.KioskPdfGroup> allMainIssues = App.get().getState().getKioskModel().getMainIssues(1);
            if (allMainIssues != null && allMainIssues.size() > 0)
            {
                KioskModel.KioskPdfGroup group = allMainIssues.get(0);
                if (group != null)
                {
                    document = group.getDocument();
                }
            }
        }

        if (document != null && App.get().archive() != null)
        {
            // Uses the archive's stored copy of the issue. If there is no archive or no document,
            // mDocument keeps its previous value.
            mDocument = App.get().archive().getStoredDocument(document, null);
        }
        // loadProduct dereferences mDocument, so it only runs once a document exists.
        if (mDocument != null)
        {
            loadProduct();
        }
    }

    /**
     * Picks the single-purchase product, drops it if its id is on App's ignore list, and queues
     * the rest for price loading. onPricesUpdated runs right away, so the button is hidden when
     * there is no product and shows "--" disabled until a price arrives.
     */
    private synchronized void loadProduct()
    {
        mSingleIssueProduct = mDocument.getSinglePurchaseProduct();
        if (mSingleIssueProduct != null)
        {
            if (App.get().ignoreProductOnPurchase(mSingleIssueProduct.getProductId()))
            {
                mSingleIssueProduct = null;
            }
        }
        if (mSingleIssueProduct != null)
        {
            List<AboProduct> list = new ArrayList<>();
            list.add(mSingleIssueProduct);
            loadSkus(list);
        }
        onPricesUpdated();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Both layouts must contain every view id looked up below, because the results are used
        // without null checks.
        View v = inflater.inflate(isMainItem() ? R.layout.buy_single_issue_fragment_main : R.layout.buy_single_issue_fragment_secondary, container, false);

        // Clicks on the holder's itemView are routed to onClick and treated like the buy button.
        mDocumentHolder = new IssueCoverHolder(v);
        mPreviewButton = v.findViewById(R.id.buyPreviewBtn);
        mPreviewButton.setOnClickListener(this);
        mBuyButton = (TextView) v.findViewById(R.id.buySingleBtn);
        mBuyButton.setOnClickListener(this);
        mNotLoggedInView = (TextView) v.findViewById(R.id.singleIssueNotLoggedIn);
        mLoggedInNoPermissionView = (TextView) v.findViewById(R.id.singleIssueLoggedInNoPermission);

        // Both hint strings are HTML resources whose links are turned into in-app actions.
        makeTextViewClickable(mNotLoggedInView, getString(R.string.buy_not_logged_in_text));
        makeTextViewClickable(mLoggedInNoPermissionView, getString(R.string.buy_logged_in_no_permission_text));

        // Without arguments nothing loads here. onResume then loads the fallback document, because
        // mDocument is still null.
        if (getArguments() != null)
        {
            loadContent();

        }
        return v;
    }

    /**
     * Parses the HTML and swaps every URLSpan for a ClickableSpan over the same range.
     * LinkMovementMethod is what lets the TextView send touches to those spans.
     */
    private void makeTextViewClickable(TextView tv, String text)
    {
        Spanned html = Html.fromHtml(text);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(html);
        URLSpan[] urls = strBuilder.getSpans(0, html.length(), URLSpan.class);
        for (final URLSpan span : urls)
        {
            makeLinkClickable(strBuilder, span);
        }

        tv.setText(strBuilder);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only the link's URL text is checked. A URL containing "login" marks the document as pending
     * and opens the login dialog. Otherwise, one containing "abo" opens the subscription settings
     * screen and closes the enclosing dialog. "login" is tested first, so a URL with both words
     * goes to login. Any other URL does nothing, because its URLSpan is removed.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder,
                                   final URLSpan span)
    {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan()
        {
            public void onClick(View view)
            {
                if (span.getURL().contains("login"))
                {
                    mPendingDocument = true;
                    getMainActivity().showLoginDialog();
                }
                else if(span.getURL().contains("abo"))
                {
                    getMainActivity().gotoSettingsFragment(SettingsFragment.SettingsScreenType.ABOS);
                    if(getParentFragment() != null && getParentFragment() instanceof DialogFragment)
                    {
                        ((DialogFragment) getParentFragment()).dismiss();
                    }
                }
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the original URLSpan stops it from opening its URL alongside the custom action.
        strBuilder.removeSpan(span);
    }

    public PdfDocument getDocument()
    {
        return mDocument;
    }

    /**
     * Reloads when the arguments are replaced after the view exists. Before that, onCreateView
     * does the loading.
     */
    @Override
    public void setArguments(Bundle args)
    {
        super.setArguments(args);
        if (getView() != null)
        {
            loadContent();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // uiEvent handles the event names this fragment passes to EV.register here.
        EV.register("evPayLibPurchaseSuccess", this);
        EV.register("evPayLibPurchaseFailed", this);
        EV.register("evPayLibPurchaseFailedAlreadyOwned", this);
        EV.register("evSSOLogin", this);
        EV.register("evDocAccessUpdated", this);
        EV.register("evSSOStateChanged", this);

        // Covers fragments created without arguments, for which onCreateView skipped loadContent.
        if (mDocument == null)
        {
            loadContent();
        }
        mDocumentHolder.setDocumentItem(mDocument);

        // Rechecked on every resume, because the login or access state may have changed while the
        // fragment was paused.
        checkLoginState();
        checkForPendingDocument();
    }

    @Override
    public boolean uiEvent(String event, Object payload)
    {
        // Events are ignored while the fragment is detached, since the handlers touch dialogs, the
        // context and the parent fragment.
        if (!isAdded())
        {
            return false;
        }

        if (event == null)
        {
            return false;
        }
        if (event.equals("evPayLibPurchaseFailed"))
        {
            hideBlockingProgressDialog();
            return true;
        }
        // Already owned: the blocking dialog is replaced by the restore dialog, and the restore
        // result names are registered before clearGooglePlay and restoreManagedItemsFromStore
        // start the restore.
        if (event.equals("evPayLibPurchaseFailedAlreadyOwned"))
        {
            hideBlockingProgressDialog();
            showRestoreProgressDialog();
            EV.register("evPayLibRestoreSuccess", this);
            EV.register("evPayLibRestoreFailedNoAccount", this);
            EV.register("evPayLibRestoreFailed", this);
            EV.register("evPayLibRestoreSuccessNoPayments", this);
            App.get().abo().clearGooglePlay();
            App.get().restoreManagedItemsFromStore();


            return true;
        }
        if (event.equals("evPayLibPurchaseSuccess"))
        {
            hideBlockingProgressDialog();
            if (payload instanceof PdfDocument)
            {
                // Success for a different issue id only hides the progress dialog and leaves the
                // popup open.
                if (((PdfDocument) payload).getIssueId().equals(mDocument.getIssueId()))
                {
                    if (getParentFragment() != null && (getParentFragment() instanceof DialogFragment))
                    {
                        ((DialogFragment) getParentFragment()).dismiss();
                    }
                }
            }
            return true;
        }
        // All four restore outcomes close both dialogs. Only a success where access to mDocument
        // now exists posts "evPayLibPurchaseSuccessAfterRestore" and closes the parent. Every
        // other outcome shows the restore-failed toast, including a success that still gives no
        // access.
        if (event.equals("evPayLibRestoreSuccess") || event.equals("evPayLibRestoreFailedNoAccount") || event.equals("evPayLibRestoreFailed") || event.equals("evPayLibRestoreSuccessNoPayments"))
        {
            hideBlockingProgressDialog();
            hideRestoreProgressDialog();
            if (event.equals("evPayLibRestoreSuccess"))
            {
                if (App.get().abo().hasDocAccess(mDocument))
                {
                    EV.post("evPayLibPurchaseSuccessAfterRestore", mDocument);
                    if (getParentFragment() != null && (getParentFragment() instanceof DialogFragment))
                    {
                        ((DialogFragment) getParentFragment()).dismiss();
                    }
                    return false;
                }

            }
            Toast.makeText(getContext(), R.string.abo_restore_failed_text, Toast.LENGTH_LONG).show();
            return false;
        }
        // A login or an access change can finish a purchase that started with the login link.
        if (event.equals("evSSOLogin") || event.equals("evDocAccessUpdated"))
        {
            checkForPendingDocument();
            return true;
        }
        if (event.equals("evSSOStateChanged"))
        {
            checkLoginState();
            return true;
        }
        // Unrecognised event names report true only while the fragment is resumed and visible.
        if (isResumed() && isVisible())
        {
            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 1000 with result code 403, the preview click path runs again, network check
        // included.
        if (requestCode == 1000 && resultCode == 403)
        {
            mPreviewButton.performClick();
        }
    }

    @Override
    public void onClick(View v)
    {
        // The buy button and the cover both start a purchase, but only when a product and its
        // cached SKU exist; otherwise the click does nothing. The second tracking call is labelled
        // "kaufen" for the button and "kaufen_cover" for the cover.
        if (v == mBuyButton || v == mDocumentHolder.itemView)
        {
            if (mSingleIssueProduct != null)
            {
                if (getSkuItem(mSingleIssueProduct) != null)
                {
                    PurchaseTask task;
                    task = new PurchaseTask();
                    // THREAD_POOL_EXECUTOR keeps the task from queuing behind other AsyncTasks on
                    // the default serial executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    SZApp.get().getAdjust().trackEvent(AdjustManager.getTokenIdForProduct(mDocument.getProduct()));

                    if (mDocument.getProduct() != null && mDocument.getIssueId() != null)
                    {
                        SZApp.get().getGA().trackEvent(v == mBuyButton ? "kaufen" : "kaufen_cover", ModelHelper.gaDocumentId(mDocument));
                    }
                }
            }
        }

        if (v == mPreviewButton)
        {
            // Stops if checkNetworkMonitor returns false.
            if(SZApp.get().checkNetworkMonitor(getFragmentManager(), this, null, true, null) == false)
            {
                return;
            }

            // Opens the preview popup for the same issue and product. Its target is the parent
            // fragment with request code 300, and it is shown through the parent's fragment
            // manager, so a parent fragment is required.
            PreviewFragment preview = new PreviewFragment();
            Bundle args = new Bundle();
            args.putParcelable("argIssue", mDocument);
            args.putString("argProduct", mDocument.getProduct());
            preview.setArguments(args);
            preview.setTargetFragment(getParentFragment(), 300);
            preview.show(getParentFragment().getFragmentManager(), "bigPopup");

            // Exactly one tracking token is chosen. The group name "Sport am Wochenende" (case
            // ignored) is tested first, then the product "SZ", then "SZM", and anything else gets
            // the last token.
            if(mDocument.findGroup() != null && "Sport am Wochenende".equalsIgnoreCase(mDocument.findGroup().getName()))
            {
                SZApp.get().getAdjust().trackEvent("c7hkju");
            }
            else if("SZ".equals(mDocument.getProduct()))
            {
                SZApp.get().getAdjust().trackEvent("gol1cm");
            }
            else if("SZM".equals(mDocument.getProduct()))
            {
                SZApp.get().getAdjust().trackEvent("15di6f");
            }
            else
            {
                SZApp.get().getAdjust().trackEvent("g1rlh4");
            }

            if (mDocument.getProduct() != null && mDocument.getIssueId() != null)
            {
                SZApp.get().getGA().trackEvent("vorschau", ModelHelper.gaDocumentId(mDocument));
            }
        }
    }

    /**
     * The cache is updated under the fragment's lock, then onPricesUpdated is posted to the UI
     * thread because it changes views. A null result still refreshes the button.
     */
    @Override
    public void payLibItemDataLoaded(List<SkuItem> result)
    {
        synchronized (BuySingleIssueFragment.this)
        {
            if (result != null)
            {
                for (SkuItem item : result)
                {

                    for (Map.Entry<AboProduct, SkuItem> sku : loadedSkus.entrySet())
                    {
                        // Matching ignores case because LoadPricesTask sends lowercased SKUs. For
                        // example, a returned item named "abc" fills the entry for product id
                        // "ABC".
                        if (item.getName().equalsIgnoreCase(sku.getKey().getProductId()))
                        {
                            sku.getKey().setPrice(item.getPrice());
                            // setValue writes through to the HashMap, and changing a value is not
                            // a structural change, so the loop can continue.
                            sku.setValue(item);

                        }
                    }
                }
            }
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (BuySingleIssueFragment.this)
                {
                    onPricesUpdated();
                }
            }
        });
    }

    protected synchronized void onPricesUpdated()
    {
        // The buy button is visible only with a product and a pay library other than NoPayLib. It
        // is enabled only once a price is cached.
        if (mSingleIssueProduct != null && BasePayLib.get() != null && !(BasePayLib.get() instanceof NoPayLib))
        {
            mBuyButton.setVisibility(View.VISIBLE);
            String price = getLoadedPrice(mSingleIssueProduct);
            if (price != null)
            {
                mBuyButton.setText(getString(R.string.singleOfferBuyBtn, price));
                mBuyButton.setEnabled(true);
            }
            else
            {
                mBuyButton.setText(getString(R.string.singleOfferBuyBtn, "--"));
                mBuyButton.setEnabled(false);
            }

        }
        else
        {
            mBuyButton.setVisibility(View.GONE);
        }
    }

    protected String getLoadedPrice(AboProduct product)
    {
        SkuItem sku = getSkuItem(product);
        if (sku == null)
        {
            return null;
        }
        return sku.getPrice();
    }

    /**
     * Linear scan by product id, ignoring case, instead of the map's key equality, so another
     * AboProduct object with the same id finds the same entry. Returns null for a null product, an
     * unknown id or an id that is queued but not yet loaded.
     */
    protected SkuItem getSkuItem(AboProduct product)
    {
        if (product == null)
        {
            return null;
        }

        for (Map.Entry<AboProduct, SkuItem> item : loadedSkus.entrySet())
        {
            if (item.getKey().getProductId().equalsIgnoreCase(product.getProductId()))
            {
                return item.getValue();
            }
        }
        return null;
    }

    /**
     * Builds and shows the dialog only while the fragment is visible. When the fragment is hidden,
     * nothing appears and dialog stays null. It is not cancelable, so only
     * hideBlockingProgressDialog closes it.
     */
    protected void showBlockingProgressDialog()
    {
        if (dialog == null)
        {
            if (isVisible())
            {
                dialog = new ProgressDialog(getMainActivity());
                dialog.setMessage(getString(R.string.abo_processing_message));
                dialog.setTitle(getString(R.string.abo_processing_title));
                dialog.setCancelable(false);
            }
        }
        if (dialog != null && !dialog.isShowing())
        {
            if (isVisible())
            {
                dialog.show();
            }
        }
    }

    protected void hideBlockingProgressDialog()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
        // Cleared on every call, so the next show builds a dialog bound to the current activity.
        dialog = null;
    }

    /**
     * Built and shown only while the fragment is visible, like the blocking dialog. Its neutral
     * Cancel button hides it, shows a cancelled toast and closes an enclosing DialogFragment.
     */
    protected void showRestoreProgressDialog()
    {
        if (restoreDialog == null)
        {
            if (isVisible())
            {
                restoreDialog = new ProgressDialog(getMainActivity());
                restoreDialog.setMessage(getString(R.string.abo_restore_progress_text));
                restoreDialog.setCancelable(false);
                restoreDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.Cancel), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        hideRestoreProgressDialog();
                        Toast.makeText(getContext(), R.string.abo_restore_cancelled_text, Toast.LENGTH_LONG).show();
                        if(getParentFragment() != null && (getParentFragment() instanceof DialogFragment))
                        {
                            ((DialogFragment) getParentFragment()).dismiss();
                        }
                    }
                });
            }
        }
        if (restoreDialog != null && !restoreDialog.isShowing())
        {
            if (isVisible())
            {
                restoreDialog.show();
            }
        }
    }

    protected void hideRestoreProgressDialog()
    {
        if (restoreDialog != null && restoreDialog.isShowing())
        {
            restoreDialog.dismiss();
        }
        restoreDialog = null;
    }

    /**
     * With no arguments this counts as the main item. With arguments, a missing flag means
     * secondary.
     */
    protected boolean isMainItem()
    {
        if (getArguments() != null)
        {
            return getArguments().getBoolean(ARG_MAIN_ITEM, false);
        }
        return true;
    }

    protected void loadPrices()
    {
        LoadPricesTask task = new LoadPricesTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each product is added with a null value only if it is absent, so SKUs already loaded are
     * kept. loadPrices runs even when nothing was added, and the task requests only entries whose
     * value is still null.
     */
    protected void loadSkus(Collection<? extends AboProduct> aboProducts)
    {
        for (AboProduct item : aboProducts)
        {
            synchronized (loadedSkus)
            {
                if (!loadedSkus.containsKey(item))
                {
                    loadedSkus.put(item, null);
                }
            }
        }
        loadPrices();
    }

    /**
     * Collects the products whose value is still null, under the map's lock, then pauses 100 ms.
     * It turns them into SKU strings with AboProduct.getSkus, lowercases them with the German
     * locale and requests their data for "de_DE" with this fragment as listener. When the list is
     * empty, no request is made.
     */
    private class LoadPricesTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params)
        {
            List<AboProduct> payLibItems = new ArrayList<>();
            synchronized (loadedSkus)
            {
                for (Map.Entry<AboProduct, SkuItem> entry : loadedSkus.entrySet())
                {
                    if (entry.getValue() == null)
                    {
                        payLibItems.add(entry.getKey());
                    }
                }
            }
            try
            {
                // An interrupt only ends the pause early.
                Thread.sleep(100);
            }
            catch (Exception ex)
            {
            }
            List<String> neededSkus = AboProduct.getSkus(payLibItems);
            List<String> lowerCasedSkus = new ArrayList<>(neededSkus.size());
            for (String sku : neededSkus)
            {
                lowerCasedSkus.add(sku.toLowerCase(Locale.GERMAN));
            }
            if (lowerCasedSkus.size() > 0)
            {
                BasePayLib.get().loadItemData(BuySingleIssueFragment.this, lowerCasedSkus, "de_DE");
            }
            return null;
        }

    }

    /**
     * Gets the developer payload off the UI thread and purchases on the UI thread. onPreExecute
     * shows the dialog and records the start time. A null purchase result hides the dialog at
     * once. A non-null result hides it only on tablets, and only after at least 2000 ms since the
     * start: with 800 ms elapsed the delay is max(1200, 500) = 1200 ms, with 1700 ms it is
     * max(300, 500) = 500 ms. On phones a non-null result leaves the dialog for uiEvent to hide.
     */
    private class PurchaseTask extends AsyncTask<Void, Void, String>
    {

        /**
         * Set in onPreExecute, which runs before doInBackground and onPostExecute.
         */
        private long startTimeMillis = 0;

        @Override
        protected String doInBackground(Void... params)
        {
            return Platform.getDeveloperPayload();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            String purchaseResult = null;

            // Product and SKU are checked again at completion. If either is missing,
            // purchaseResult stays null and the dialog closes.
            if (mSingleIssueProduct != null)
            {
                SkuItem p = getSkuItem(mSingleIssueProduct);

                if (p != null)
                {
                    purchaseResult = App.get().purchaseWithPayLib(getMainActivity(), mSingleIssueProduct, p, mDocument, result);
                }
            }

            if (purchaseResult == null)
            {
                hideBlockingProgressDialog();
            }
            else
            {
                if (isTablet())
                {
                    if (System.currentTimeMillis() - startTimeMillis > 2000)
                    {
                        hideBlockingProgressDialog();
                    }
                    else
                    {
                        // Needs the fragment's view to still exist when the task finishes.
                        getView().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                hideBlockingProgressDialog();
                            }
                        }, Math.max(2000 - (System.currentTimeMillis() - startTimeMillis), 500));
                    }
                }
            }

        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showBlockingProgressDialog();
            startTimeMillis = System.currentTimeMillis();
        }

    }

    /**
     * Cover holder for this fragment. Product "SZ" (case ignored) gets the MEDIUM cover type and
     * everything else SMALL. Its clicks are forwarded to the fragment's onClick as itemView, which
     * counts as a buy click.
     */
    private class IssueCoverHolder extends DocumentViewHolder
    {

        private View mCoverLayout;

        IssueCoverHolder(View itemView)
        {
            super(itemView);
            mCoverLayout = itemView.findViewById(R.id.issueItemContainerLayout);
        }

        @Override
        public PdfDocument.CoverType getCoverType()
        {
            if (mDoc != null)
            {
                if (mDoc.getProduct() != null && mDoc.getProduct().equalsIgnoreCase("SZ"))
                {
                    return PdfDocument.CoverType.MEDIUM;
                }
            }
            return PdfDocument.CoverType.SMALL;
        }

        @Override
        public Fragment getFragment()
        {
            return BuySingleIssueFragment.this;
        }

        @Override
        public void onClick(View v)
        {
            BuySingleIssueFragment.this.onClick(itemView);
        }

        /**
         * On smartphones with a non-null item, before the base binding: a FitFolderImageView cover
         * is set horizontal for "SZ" and vertical otherwise, and the cover container's gravity
         * becomes centered or left. The LayoutParams object is changed in place. A null item skips
         * these steps but is still passed to the base method.
         */
        @Override
        public void setDocumentItem(PdfDocument item)
        {
            if (BuySingleIssueFragment.this.isSmartphone())
            {
                if(item != null)
                {
                    if(mCover != null && mCover instanceof FitFolderImageView)
                    {
                        FitFolderImageView fimv = ((FitFolderImageView)mCover);
                        if("SZ".equalsIgnoreCase(item.getProduct()))
                        {
                            fimv.setOrientation(LinearLayout.HORIZONTAL);
                        }
                        else
                        {
                            fimv.setOrientation(LinearLayout.VERTICAL);
                        }
                    }
                    if(mCoverLayout != null)
                    {
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mCoverLayout.getLayoutParams();
                        if("SZ".equalsIgnoreCase(item.getProduct()))
                        {
                            params.gravity = Gravity.CENTER_HORIZONTAL;
                        }
                        else
                        {
                            params.gravity = Gravity.LEFT;
                        }
                    }
                }
            }
            super.setDocumentItem(item);
        }
    }
}
