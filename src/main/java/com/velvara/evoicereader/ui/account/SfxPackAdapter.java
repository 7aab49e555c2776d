/*
 * Binds one row per sound pack, choosing the row's buttons from the pack's current state on disk
 * and in the account. Rows are recycled, so each bind resets the action button's text, enabled
 * state, visibility and listener as well as the delete button. Buying goes through billing, or to
 * the login when signed out; downloading runs on its own thread and ends by rebinding all rows on
 * the UI thread, which shows the pack's new state.
 */
package com.velvara.evoicereader.ui.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.auth.AuthService;
import app.auth.SfxApiClient;
import app.auth.SoundPack;
import app.auth.SoundPackFiles;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import logging.LogHelper;

import java.util.List;

/**
 * The rows of the sound-pack screen. Each row shows the pack's name and description and acts on
 * its state: a pack not owned is bought (or, signed out, the login opens), an owned pack is
 * downloaded or updated, and an installed pack can be deleted.
 */
class SfxPackAdapter extends ArrayAdapter<SoundPack> {
    private final SfxManagementActivity activity;
    private final SfxApiClient sfxApiClient;
    private final SfxBillingHelper billingHelper;

    SfxPackAdapter(SfxManagementActivity activity, List<SoundPack> packs, SfxApiClient sfxApiClient, SfxBillingHelper billingHelper) {
        super(activity, LayoutIds.item_sfx_pack, packs);
        this.activity = activity;
        this.sfxApiClient = sfxApiClient;
        this.billingHelper = billingHelper;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(LayoutIds.item_sfx_pack, parent, false);
        SoundPack pack = getItem(position);
        ((TextView) row.findViewById(IdRes.sfx_pack_name)).setText(pack.getDisplayName());
        ((TextView) row.findViewById(IdRes.sfx_pack_description)).setText(pack.getLanguage());

        // Read afresh on every bind, so after notifyDataSetChanged each row reflects downloads and
        // deletions that have happened since.
        ProductState state = SoundPackFiles.getPackStatus(activity, pack);
        Button action = row.findViewById(IdRes.sfx_pack_action);
        // A recycled row may have been disabled by an earlier download tap, so the button is
        // enabled again here.
        action.setEnabled(true);
        action.setVisibility(state == ProductState.READY ? View.GONE : View.VISIBLE);
        switch (state) {
            case NOT_OWNED:
                action.setText(StringIds.buy);
                action.setOnClickListener(v -> buy(pack));
                break;
            case DOWNLOADABLE:
            case UPDATABLE:
                action.setText(state == ProductState.UPDATABLE ? StringIds.update : StringIds.download);
                action.setOnClickListener(v -> {
                    // Disabled so a second tap cannot start another download for the same row; the
                    // rebind after the download enables it again.
                    action.setEnabled(false);
                    new Thread(() -> download(pack)).start();
                });
                break;
            // Other states clear the listener so a recycled row cannot act on the pack it showed
            // before.
            default:
                action.setOnClickListener(null);
        }

        Button delete = row.findViewById(IdRes.sfx_pack_delete);
        // Both states have files on disk, so both can be deleted; an updatable pack shows update
        // and delete together.
        boolean installed = state == ProductState.READY || state == ProductState.UPDATABLE;
        delete.setVisibility(installed ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> {
            SoundPackFiles.deletePack(activity, pack.getId());
            notifyDataSetChanged();
        });
        return row;
    }

    private void buy(SoundPack pack) {
        // The billing product id is "sound_pack_" followed by the pack id.
        if (AuthService.isLoggedIn()) billingHelper.startProductPurchase("sound_pack_" + pack.getId());
        else activity.openLogin();
    }

    /** Runs on a worker thread: asks for the pack's download URL, then fetches and unpacks it. */
    private void download(SoundPack pack) {
        try {
            // A failure at either step is logged and reported through the activity; the rebind
            // below runs either way, so the row's button comes back.
            String url = sfxApiClient.getDownloadUrl(pack.getId());
            SoundPackFiles.downloadPack(activity, url, pack.getId());
        } catch (Exception e) {
            if (LogHelper.isLoggable("SFX_PURCHASE", android.util.Log.ERROR)) {
                LogHelper.error("SFX_PURCHASE", "Failed to download the sound pack " + pack.getId(), e);
            }
            activity.showErrorMessage(StringIds.sfx_download_failed);
        }
        activity.runOnUiThread(this::notifyDataSetChanged);
    }
}
