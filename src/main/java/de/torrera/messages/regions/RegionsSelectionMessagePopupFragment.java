/*
 * Shows a popup with a checkbox row for each region in the region model, after a first row meaning
 * no region, and writes each checkbox change straight into that model. reloadContent rebuilds the
 * rows inside the container found in onViewCreated and keeps their holders in mItems.
 * updateEmptySelection then syncs every checkbox with the active regions. When
 * C.get.REGIONS_ON_SERVER_ENABLED is set, the two events registered in onResume rebuild the rows.
 * Saving stores a preference flag and sends result code 100 with the "argIssue" argument to the
 * target fragment, or else to the activity.
 */
package de.torrera.messages.regions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.RegionModel.Region;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.messages.ActionMessagePopupFragment;

import java.util.ArrayList;
import java.util.List;

public class RegionsSelectionMessagePopupFragment extends ActionMessagePopupFragment implements EvReceiver {

    /**
     * Index 0 is always the no-region row, so code reading this list must run after reloadContent
     * has filled it.
     */
    private List<RegionItemHolder> mItems = new ArrayList<>();
    private LinearLayout mContentLayout;

    /**
     * With no active regions, the no-region row is checked and disabled so it cannot be unticked,
     * and all region rows are unticked. Otherwise that row is unticked but enabled, and each
     * region row is ticked when the active list contains its region.
     */
    private void updateEmptySelection() {
        List<Region> selected = App.get().getState().getRegionModel().getActiveRegions();
        RegionItemHolder empty = mItems.get(0);
        if(selected == null || selected.size() == 0) {
            empty.updateCheckState(true, false);
            for(int i=1; i<mItems.size(); i++) {
                mItems.get(i).updateCheckState(false, true);
            }
            return;
        }
        empty.updateCheckState(false, true);
        for(int i=1; i<mItems.size(); i++) {
            RegionItemHolder item = mItems.get(i);
            item.updateCheckState(selected.contains(item.getRegion()), true);
        }
    }

    @Override
    protected String getActionText() {
        return getString(R.string.popupRegionsSaveBtn);
    }

    @Override
    protected String getCancelText() {
        return getString(R.string.popupRegionsCancelBtn);
    }

    protected Intent getResultIntent() {
        Intent intent = new Intent();
        // The cast picks the Parcelable overload of putExtra for the generic getParcelable result.
        if(getArguments() != null) {
            intent.putExtra("argIssue", (Parcelable) getArguments().getParcelable("argIssue"));
        }
        return intent;
    }

    @Override
    protected String getSubtitleText() {
        return null;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.popupRegionsTitle);
    }

    @Override
    protected boolean isBigPopup() {
        return true;
    }

    @Override
    protected boolean onActionClicked() {
        SharedPreferences.Editor prefs = App.editPreferences();
        prefs.putBoolean("REGIONS_SELECTED", true);
        prefs.commit();
        if(getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), getResultCode(), getResultIntent());
        } else if(getActivity() instanceof ActionMessageActivityCallback) {
            ((ActionMessageActivityCallback)getActivity()).onActionPopupResult(getResultCode(), getResultIntent());
        }
        return true;
    }

    protected int getResultCode() {
        return 100;
    }

    @Override
    protected boolean onCancelClicked() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.regions_message_popup_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(C.get.REGIONS_ON_SERVER_ENABLED) {
            EV.register("evSSOStateChanged", this);
            EV.register("evRegionsUpdated", this);
        }
        SZApp.get().getGA().trackScreen(getActivity(), "lokalteil_auswahl", getClass().getName());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must be set before reloadContent runs, since that method clears and fills this
        // container.
        mContentLayout = (LinearLayout) view.findViewById(R.id.popupRegionsContainer);
    }

    /**
     * Old holders and views are dropped first so repeated rebuilds do not duplicate rows. Views
     * are inflated with the container for layout params but attached only through addView.
     */
    @Override
    protected void reloadContent() {
        super.reloadContent();
        mItems.clear();
        mContentLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.regions_message_popup_item, mContentLayout, false);
        RegionItemHolder holder = new RegionItemHolder(view);
        // A null region makes the no-region row, added first so it sits at index 0.
        holder.bind(null);
        mContentLayout.addView(holder.itemView);
        mItems.add(holder);
        List<Region> regions = App.get().getState().getRegionModel().getRegions();
        for(final Region region : regions) {
            view = inflater.inflate(R.layout.regions_message_popup_item, mContentLayout, false);
            holder = new RegionItemHolder(view);
            holder.bind(region);
            mContentLayout.addView(holder.itemView);
            mItems.add(holder);
        }
        updateEmptySelection();
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // reloadContent needs the fragment's context and views, so a fragment that is not added
        // ignores events.
        if(!isAdded()) {
            return false;
        }
        if(event == null) {
            return false;
        }
        if(event.equals("evRegionsUpdated")) {
            reloadContent();
            return true;
        }
        if(event.equals("evSSOStateChanged")) {
            reloadContent();
            return true;
        }
        // Other events report true only while the fragment is resumed and visible.
        return isResumed() && isVisible();
    }

    private class RegionItemHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        private CheckBox checkBox;
        private TextView detailsButton, detailsText;

        private Region region;

        public RegionItemHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.settingsRegionsItemCheckBox);
            checkBox.setOnCheckedChangeListener(this);
            detailsButton = (TextView) itemView.findViewById(R.id.settingsRegionsItemDetailsBtn);
            detailsButton.setOnClickListener(this);
            detailsText = (TextView) itemView.findViewById(R.id.settingsRegionsItemDetailsTxt);
        }

        Region getRegion() {
            return region;
        }

        /**
         * The listener is detached around setChecked so a programmatic change does not reach
         * onCheckedChanged, which would write to the model and call updateEmptySelection again.
         */
        void updateCheckState(boolean selected, boolean enabled) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setEnabled(enabled);
            checkBox.setChecked(selected);
            checkBox.setOnCheckedChangeListener(this);
        }

        /**
         * Details text always starts hidden; the details button shows only for a non-empty
         * description.
         */
        void bind(Region region) {
            this.region = region;
            if(region != null) {
                checkBox.setText(region.getName());
                detailsText.setText(region.getDescription());
                if(region.getDescription() != null && region.getDescription().length() > 0) {
                    detailsButton.setVisibility(View.VISIBLE);
                    detailsButton.setText(R.string.settingsRegionsItemDetailsShow);
                } else {
                    detailsButton.setVisibility(View.GONE);
                }
                detailsText.setVisibility(View.GONE);
            }
            else {
                checkBox.setText(R.string.settingsRegionsItemEmpty);
                detailsButton.setVisibility(View.GONE);
                detailsText.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
            if(compoundButton == checkBox) {
                // Ticking the no-region row clears all active regions, and unticking it does
                // nothing. A region row updates the model and then every row is refreshed, so
                // unticking the last active region re-ticks and disables the no-region row.
                if(region == null) {
                    if(selected) {
                        App.get().getState().getRegionModel().clearActiveRegions();
                        updateEmptySelection();
                    }
                } else {
                    App.get().getState().getRegionModel().setRegionActive(region, selected);
                    updateEmptySelection();
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Toggles the description and switches the button between its show and hide labels.
            if(view == detailsButton) {
                if(detailsText.getVisibility() == View.VISIBLE) {
                    detailsText.setVisibility(View.GONE);
                    detailsButton.setText(R.string.settingsRegionsItemDetailsShow);
                }
                else {
                    detailsText.setVisibility(View.VISIBLE);
                    detailsButton.setText(R.string.settingsRegionsItemDetailsHide);
                }
            }
        }

    }
}
