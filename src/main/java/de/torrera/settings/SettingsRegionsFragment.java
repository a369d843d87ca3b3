/*
 * Lists the regions of the app state's RegionModel as checkbox rows and writes the user's choice
 * back to that model. reloadContent rebuilds the rows, with a fixed "no region" row first and one
 * row per region. updateEmptySelection then derives every checkbox from the model's active
 * regions, so the model, not the checkbox, decides what is shown. Each row holder changes the
 * model when its checkbox changes, re-runs updateEmptySelection, and expands or collapses its
 * description. onResume sets the intro text from the SSO login state and rebuilds the rows. When
 * server regions are enabled, it also listens for login and region updates, which trigger the same
 * reloads.
 */
package de.torrera.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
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
import com.obnomex.p4p.model.RegionModel;

import de.torrera.R;
import de.torrera.SZApp;
import de.torrera.model.ModelHelper;
import de.torrera.model.tracking.c1sdk.C1;

import java.util.ArrayList;
import java.util.List;

public class SettingsRegionsFragment extends SettingsBaseContentFragment implements EvReceiver {

    /**
     * Index 0 always holds the "no region" row, bound to null. Indices 1..n follow the order of
     * getRegions(), and updateEmptySelection depends on this layout.
     */
    private List<RegionViewHolder> mItems = new ArrayList<>();

    private TextView mIntroTxt;
    private LinearLayout mContentLayout;

    /**
     * Set in onResume to true while the "REGIONS_SELECTED" preference is still false. The first
     * checkbox change then stores true and clears this flag, so the preference is written once.
     */
    private boolean shouldStoreInfoInPref = false;

    public SettingsRegionsFragment() {
    }

    @Override
    protected String getTitle() {
        return this.getString(R.string.settingsRegions);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.settings_regions_fragment, container, false);
        this.mIntroTxt = ret.findViewById(R.id.settingsRegionsIntroTxt);
        this.mContentLayout = ret.findViewById(R.id.settingsRegionsContainer);

        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without the server-regions flag, no events are registered and the list only refreshes on
        // resume.
        if (C.get.REGIONS_ON_SERVER_ENABLED) {
            EV.register("evSSOStateChanged", this);
            EV.register("evRegionsUpdated", this);
        }

        // Both reloads use views set in onCreateView, so they must run after it.
        this.reloadLoginState();
        reloadContent();

        // Rebuilding above does not count as a selection, because updateEmptySelection sets
        // checkboxes with the listener detached.
        shouldStoreInfoInPref = !App.getPreferences().getBoolean("REGIONS_SELECTED", false);
        SZApp.get().getGA().trackScreen(getActivity(), "einstellungen_lokalteil", getClass().getName());
        C1.get().trackEvent("kiosk");
    }


    /**
     * Holds one inflated row. reloadContent adds its itemView straight to a LinearLayout, so only
     * the view-holding part of RecyclerView.ViewHolder is used.
     */
    private class RegionViewHolder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

        private RegionModel.Region region;
        private CheckBox checkBox;
        private TextView detailsButton;
        private TextView detailsText;

        public RegionViewHolder(final View v) {
            super(v);

            this.checkBox = v.findViewById(R.id.settingsRegionsItemCheckBox);
            this.checkBox.setOnCheckedChangeListener(this);
            this.detailsButton = v.findViewById(R.id.settingsRegionsItemDetailsBtn);
            this.detailsButton.setOnClickListener(this);
            this.detailsText = v.findViewById(R.id.settingsRegionsItemDetailsTxt);
        }

        RegionModel.Region getRegion() {
            return this.region;
        }

        /**
         * The listener is detached around setChecked. Otherwise each programmatic change would
         * reach onCheckedChanged, write the model again and call back into updateEmptySelection.
         */
        void setCheckState(boolean checked, boolean enabled) {
            checkBox.setEnabled(enabled);

            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(checked);
            checkBox.setOnCheckedChangeListener(this);
        }

        /**
         * A null region turns this into the "no region" row: a generic label and no details
         * button.
         */
        void bind(final RegionModel.Region region) {
            this.region = region;

            if (region != null) {
                this.checkBox.setText(region.getName());
                this.detailsText.setText(region.getDescription());

                // The details button appears only for a non-empty description. Every bind starts
                // with the description collapsed.
                if (region.getDescription() != null && region.getDescription().length() > 0) {
                    this.detailsButton.setVisibility(View.VISIBLE);
                    this.detailsButton.setText(R.string.settingsRegionsItemDetailsShow);
                } else {
                    this.detailsButton.setVisibility(View.GONE);
                }

                detailsText.setVisibility(View.GONE);
            } else {
                this.checkBox.setText(R.string.settingsRegionsItemEmpty);
                this.detailsButton.setVisibility(View.GONE);
                detailsText.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
            if (buttonView == this.checkBox) {
                // The user can only move the "no region" row from unchecked to checked, because
                // updateEmptySelection disables it while it is checked. Checking it clears every
                // active region.
                if (this.region == null) {
                    if (isChecked) {
                        SZApp.get().getGA().trackEvent("region_deaktivieren", "keine_auswahl");

                        App.get().getState().getRegionModel().clearActiveRegions();
                        updateEmptySelection();
                    }
                } else {
                    // Only activation is tracked; unchecking a single region sends no event.
                    if (isChecked) {
                        SZApp.get().getGA().trackEvent("region_aktivieren", ModelHelper.gaRegion(this.region));
                    }

                    App.get().getState().getRegionModel().setRegionActive(this.region, isChecked);
                    // Re-deriving all rows keeps them consistent. For example, unchecking the last
                    // active region leaves an empty selection, so the "no region" row turns
                    // checked and disabled.
                    updateEmptySelection();
                }

                if (shouldStoreInfoInPref) {
                    SharedPreferences.Editor editor = App.editPreferences();
                    editor.putBoolean("REGIONS_SELECTED", true);
                    editor.commit();
                    shouldStoreInfoInPref = false;
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v == this.detailsButton) {
                // The button label follows the description's visibility, switching between show
                // and hide.
                if (detailsText.getVisibility() == View.VISIBLE) {
                    detailsText.setVisibility(View.GONE);
                    this.detailsButton.setText(R.string.settingsRegionsItemDetailsShow);
                } else {
                    detailsText.setVisibility(View.VISIBLE);
                    this.detailsButton.setText(R.string.settingsRegionsItemDetailsHide);
                }
            }
        }
    }

    private void reloadLoginState() {
        // A user who is not logged in and a logged-in user with a null or empty name both get the
        // generic intro.
        final String fullname = App.get().sso().isLoggedIn() ? App.get().sso().getLoggedInFullname() : null;
        if (fullname == null || fullname.length() == 0) {
            this.mIntroTxt.setText(R.string.settingsRegionsIntroNoLogin);
        } else {
            this.mIntroTxt.setText(getString(R.string.settingsRegionsIntro, fullname));
        }
    }

    /**
     * Every call inflates fresh rows and drops the old holders, so any expanded description
     * collapses.
     */
    private void reloadContent() {
        this.mItems.clear();
        this.mContentLayout.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        View newView = inflater.inflate(R.layout.settings_region_item, this.mContentLayout, false);
        RegionViewHolder item = new RegionViewHolder(newView);
        item.bind(null);
        this.mContentLayout.addView(item.itemView);
        this.mItems.add(item);

        List<RegionModel.Region> regions = App.get().getState().getRegionModel().getRegions();
        for (RegionModel.Region region : regions) {
            newView = inflater.inflate(R.layout.settings_region_item, this.mContentLayout, false);
            item = new RegionViewHolder(newView);
            item.bind(region);
            this.mContentLayout.addView(item.itemView);
            this.mItems.add(item);
        }

        this.updateEmptySelection();
    }

    /**
     * A non-empty selection leaves the "no region" row unchecked but enabled, and checks each
     * region row whose region is in the selection. For example, with regions A, B, C and active
     * [B], only B is checked. A null or empty selection checks and disables the "no region" row
     * and unchecks all region rows.
     */
    private void updateEmptySelection() {
        List<RegionModel.Region> selection = App.get().getState().getRegionModel().getActiveRegions();

        RegionViewHolder emptyItem = this.mItems.get(0); // empty is always first
        if (selection != null && selection.size() != 0) {
            emptyItem.setCheckState(false, true);

            for (int i = 1; i < mItems.size(); i++) {
                RegionViewHolder item = this.mItems.get(i);
                item.setCheckState(selection.contains(item.getRegion()), true);
            }
        } else {
            emptyItem.setCheckState(true, false);
            for (int i = 1; i < mItems.size(); i++) {
                RegionViewHolder item = this.mItems.get(i);
                item.setCheckState(false, true);
            }
        }
    }

    @Override
    public boolean uiEvent(String type, Object payload) {
        // Returns false when detached or when the type is null. Both update events rebuild the
        // rows, and a login change also refreshes the intro. Other events return true only while
        // the fragment is resumed and visible.
        if (!isAdded()) {
            return false;
        }

        if (type == null) {
            return false;
        }

        if (type.equals("evRegionsUpdated")) {
            this.reloadContent();
            return true;
        } else if (type.equals("evSSOStateChanged")) {
            this.reloadLoginState();
            this.reloadContent();
            return true;
        }

        return isResumed() && isVisible();
    }
}
