/*
 * Builds centred message popups that can show one document. An optional document item view is
 * bound to a PopupDocumentViewHolder and filled from the ARG_DOCUMENT parcelable on each resume,
 * and a touch outside cancels the dialog. When isBigPopup is true, the window is sized from
 * big-popup dimensions, which swap on landscape smartphones, and is shrunk so it fits the screen
 * with a margin on each side. The inner holder sizes its cover by product and popup kind before
 * delegating to DocumentViewHolder, and forwards clicks to the fragment's onDocumentClicked.
 */
package de.torrera.messages;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfDocument;

import de.torrera.R;
import de.torrera.gui.DocumentViewHolder;

public abstract class MessagePopupFragment extends BaseMessagePopupFragment {

    public static final String ARG_BOOKMARK_ID = "argBookmarkId";
    public static final String ARG_URL_TO_OPEN = "argUrl";
    /**
     * Holds the PdfDocument parcelable read in onResume.
     */
    public static final String ARG_DOCUMENT = "argIssue";

    protected PopupDocumentViewHolder mDocumentHolder;

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View documentView = view.findViewById(R.id.popupIssueItem);
        if (documentView != null) {
            // Layouts without the document item leave mDocumentHolder null, which onResume checks
            // before binding.
            mDocumentHolder = new PopupDocumentViewHolder(documentView);
        }

    }

    @Override
    protected int getStyle() {
        return R.style.AppTheme_DialogPopupFragmentTheme;
    }

    @Override
    protected boolean isSidePopup() {
        return false;
    }

    protected abstract boolean isBigPopup();

    @Override
    protected void customizeDialog(Dialog dialog) {
        dialog.setCanceledOnTouchOutside(true);
    }


    @Override
    protected void customizeDialogWindow(Window dialogWindow) {
        // Popups that are not big keep whatever window size the dialog style gives them.
        if (isBigPopup()) {
            int width = getResources().getDimensionPixelSize(R.dimen.popupDefaultWidthBig);
            int height = getResources().getDimensionPixelSize(R.dimen.popupDefaultHeightBig);
            int margin = getResources().getDimensionPixelSize(R.dimen.popupDefaultMarginBig);
            if (isSmartphone()) {
                // On a landscape smartphone the big width and height dimensions trade places.
                if (!isPortrait()) {
                    height = getResources().getDimensionPixelSize(R.dimen.popupDefaultWidthBig);
                    width = getResources().getDimensionPixelSize(R.dimen.popupDefaultHeightBig);
                }
            }
            DisplayMetrics metrics = new DisplayMetrics();
            dialogWindow.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            int screenHeight = metrics.heightPixels;

            int tmpWidth = width;
            int tmpHeight = height;
            // Clamps each side to the screen size minus a margin at both ends; for example a width
            // of 800 with margin 24 on a 720-pixel screen becomes 720 - 48 = 672, while a width of
            // 600 stays 600 because 648 fits.
            if (width + 2 * margin > screenWidth) tmpWidth = screenWidth - 2 * margin;
            if (height + 2 * margin > screenHeight) tmpHeight = screenHeight - 2 * margin;

            WindowManager.LayoutParams params = dialogWindow.getAttributes();
            params.width = tmpWidth;
            params.height = tmpHeight;
            params.gravity = Gravity.CENTER;
            dialogWindow.setAttributes(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDocumentHolder != null && getArguments() != null) {
            // Read again on every resume, including the one replayed after a configuration change;
            // a missing key passes null to the holder.
            PdfDocument doc = getArguments().getParcelable(ARG_DOCUMENT);
            mDocumentHolder.setDocumentItem(doc);
        }
    }

    public class PopupDocumentViewHolder extends DocumentViewHolder {

        protected PopupDocumentViewHolder(View view) {
            super(view);
            setClickable(false);
        }

        @Override
        public void onClick(View view) {
            // An empty holder ignores clicks, so onDocumentClicked never receives null.
            if (getDocument() != null) {
                MessagePopupFragment.this.onDocumentClicked(getDocument(), false);
            }
        }

        @Override
        public Fragment getFragment() {
            return MessagePopupFragment.this;
        }

        @Override
        public void setDocumentItem(PdfDocument docItem) {
            // Documents whose product equals "SZ" get the popupCover or sidePopupCover size; any
            // other document, including null, gets the Portrait variants. Sizing happens before
            // super.setDocumentItem binds the item.
            if (mCover != null) {
                int[] ints = null;
                if (docItem!=null && "SZ".equals(docItem.getProduct())) {
                    if (isSidePopup()) {
                        ints = new int[]{getResources().getDimensionPixelSize(R.dimen.sidePopupCoverWidth), getResources().getDimensionPixelSize(R.dimen.sidePopupCoverHeight)};
                    } else {
                        ints = new int[]{getResources().getDimensionPixelSize(R.dimen.popupCoverWidth), getResources().getDimensionPixelSize(R.dimen.popupCoverHeight)};
                    }
                } else {
                    if (isSidePopup()) {
                        ints = new int[]{getResources().getDimensionPixelSize(R.dimen.sidePopupCoverWidthPortrait), getResources().getDimensionPixelSize(R.dimen.sidePopupCoverHeightPortrait)};
                    } else {
                        ints = new int[]{getResources().getDimensionPixelSize(R.dimen.popupCoverWidthPortrait), getResources().getDimensionPixelSize(R.dimen.popupCoverHeightPortrait)};
                    }

                }
                // The cast means mCover must sit inside a FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mCover.getLayoutParams();
                params.width = ints[0];
                params.height = ints[1];
                mCover.setLayoutParams(params);
            }

            super.setDocumentItem(docItem);
        }

        @Override
        public PdfDocument.CoverType getCoverType() {
            // A case-insensitive "SZ" match selects MEDIUM; every other case, including no
            // document, selects SMALL.
            if (mDoc!=null && mDoc.getProduct()!=null && mDoc.getProduct().equalsIgnoreCase("SZ")) return PdfDocument.CoverType.MEDIUM;
            return PdfDocument.CoverType.SMALL;
        }
    }
}
