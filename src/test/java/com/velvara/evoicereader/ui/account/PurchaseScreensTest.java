/*
 * Drives the purchase flows of the My account, sound pack and donation screens under Robolectric.
 * Store purchases end unpaid until BillingClient.markPaidForTest marks a product id as paid, so
 * each flow is checked twice: first for the unpaid dialog, then for what a paid purchase changes
 * on screen. Every dialog helper acts on the AlertDialog shown last. The order of clicks and
 * main-looper idling therefore decides which dialog each step sees.
 */
package com.velvara.evoicereader.ui.account;

import static com.velvara.evoicereader.ui.account.AccountTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.SoundPack;
import app.files.FileManager;
import app.res.IdRes;
import app.res.StringIds;

import com.android.billingclient.api.BillingClient;
import com.velvara.evoicereader.App;

import donation.DonationLauncher;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Buying voice credit, sound packs and donations, through the screens; the store answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {
    @Before
    public void setUp() throws Exception {
        // Every test needs the shared services before it creates accounts or starts screens.
        startServices();
    }

    /**
     * Robolectric remembers only the last AlertDialog shown, so once a new dialog opens, the
     * helpers here can no longer reach the earlier one.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the row at position in the picker shown last and presses its positive button. */
    private static void pick(int listId, int position) throws InterruptedException {
        AlertDialog picker = latestDialog();
        ListView list = picker.findViewById(listId);
        // The adapter is set and filled after the picker shows, so the wait needs both conditions;
        // three rows is the fewest any test here expects.
        waitFor("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() >= 3);
        // A negative position clicks no row, so the positive button buys whichever row is already
        // checked.
        if (position >= 0) list.performItemClick(null, position, position);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted, so the next latestDialog() call returns the
        // dialog the click opened.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the picker from My account, buys row 1 and accepts the confirmation that opens after
     * the pick. Its outcome arrives later as a dialog or as new credit, so callers wait for it.
     */
    private void buyPollyCredit(MyAccountActivity account) throws InterruptedException {
        click(account, IdRes.buy_polly_button);
        pick(IdRes.product_list, 1);
        // After pick() has idled, the latest dialog is the confirmation, not the picker.
        AlertDialog confirm = latestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void myAccountShowsCreditAndBuyingItEndsUnpaidUnlessPaid() throws Exception {
        createAccount("fay@example.com", "fays-pass1");
        signIn("fay@example.com", "fays-pass1");
        MyAccountActivity account = start(MyAccountActivity.class, new Intent());
        waitFor("the credit", () -> text(account, IdRes.usage_text).contains("Amazon Polly: 0 characters left"));

        // The first attempt ends unpaid, and the dialog's message is the purchase title.
        buyPollyCredit(account);
        waitFor("the unpaid message", () -> string(StringIds.purchase_title).equals(dialogMessage()));

        // Once this id is marked paid, the same row goes through; the wait below expects exactly
        // 1000000 characters, so row 1 is this product.
        BillingClient.markPaidForTest("1000000_polly");
        buyPollyCredit(account);
        waitFor("the new credit", () -> text(account, IdRes.usage_text).contains("Amazon Polly: 1000000 characters left"));
    }

    @Test
    public void pickerBuysTheRowShownWhenACatalogEntryIsNotListed() throws Exception {
        createAccount("ida@example.com", "idas-pass1");
        signIn("ida@example.com", "idas-pass1");
        MyAccountActivity account = start(MyAccountActivity.class, new Intent());
        // The catalog lists are edited before the picker is shown, so the picker offers these
        // entries; the test then expects four rows.
        ProductCatalog catalog = new AmazonPollyVoice();
        catalog.productIds.add(0, "100000_polly");
        catalog.productIds.add("4000000_polly");
        catalog.counts.put("4000000_polly", 4000000);
        catalog.limits.put("4000000_polly", 100);
        new ProductChooser(account, catalog).showProductPicker();
        AlertDialog picker = latestDialog();
        ListView list = picker.findViewById(IdRes.product_list);
        waitFor("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        pick(IdRes.product_list, -1);
        // With no row clicked, the preselected row is bought, and its confirmation names 400000
        // characters.
        assertEquals(string(StringIds.confirm_purchase_message, 400000, "Amazon Polly"), dialogMessage());
        // The neutral button leaves the confirmation without buying; after idling, the picker is
        // again the latest dialog, which the pick below needs.
        latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 3 is the entry appended last, so the confirmation shows the count put into counts
        // for it.
        pick(IdRes.product_list, 3);
        assertEquals(string(StringIds.confirm_purchase_message, 4000000, "Amazon Polly"), dialogMessage());
    }

    /**
     * Finds the row whose SoundPack id matches and asks the adapter for a view with nothing to
     * reuse, so each call shows the pack's current state. Throws AssertionError if no pack has the
     * id.
     */
    private static View packRow(SfxManagementActivity screen, String id) {
        ListView list = screen.findViewById(IdRes.sfx_pack_list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((SoundPack) adapter.getItem(i)).getId().equals(id)) return adapter.getView(i, null, list);
        }
        throw new AssertionError("No row for " + id);
    }

    /**
     * Gives an empty string when the action is hidden, so an installed pack can be told apart from
     * one to buy or download.
     */
    private static String actionOf(View row) {
        TextView action = row.findViewById(IdRes.sfx_pack_action);
        return action.getVisibility() == View.VISIBLE ? action.getText().toString() : "";
    }

    @Test
    public void soundPackIsBoughtDownloadedAndDeleted() throws Exception {
        createAccount("gus@example.com", "guss-pass1");
        signIn("gus@example.com", "guss-pass1");
        SfxManagementActivity screen = start(SfxManagementActivity.class, new Intent());
        ListView list = screen.findViewById(IdRes.sfx_pack_list);
        waitFor("the packs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        // With a user signed in, the header for signing in stays hidden.
        assertEquals(View.GONE, screen.findViewById(IdRes.sfx_login_header).getVisibility());
        assertEquals(string(StringIds.buy), actionOf(packRow(screen, "rain")));

        packRow(screen, "rain").findViewById(IdRes.sfx_pack_action).performClick();
        // An unpaid pack ends with the generic error message, not the purchase title that credit
        // shows.
        waitFor("the unpaid message", () -> string(StringIds.generic_error).equals(dialogMessage()));

        BillingClient.markPaidForTest("sound_pack_rain");
        packRow(screen, "rain").findViewById(IdRes.sfx_pack_action).performClick();
        // Once paid, the pack counts as owned and its action turns into download.
        waitFor("the owned pack", () -> string(StringIds.download).equals(actionOf(packRow(screen, "rain"))));

        packRow(screen, "rain").findViewById(IdRes.sfx_pack_action).performClick();
        File ready = new File(FileManager.soundPackPath(App.context, "rain"), "ready");
        // The download is complete when a file named ready exists in the pack's folder.
        waitFor("the download", ready::exists);
        View installed = packRow(screen, "rain");
        // An installed pack shows no action, only its delete control.
        assertEquals("", actionOf(installed));
        installed.findViewById(IdRes.sfx_pack_delete).performClick();
        // Deleting removes the whole pack folder, and because the pack is still owned, its row
        // offers download again.
        assertFalse(ready.getParentFile().exists());
        assertEquals(string(StringIds.download), actionOf(packRow(screen, "rain")));
    }

    @Test
    public void donationDialogListsTheProductsAndEndsUnpaid() throws Exception {
        // No one signs in here; the donation dialog only needs a host activity whose list has been
        // set up.
        SfxManagementActivity host = start(SfxManagementActivity.class, new Intent());
        ListView packs = host.findViewById(IdRes.sfx_pack_list);
        waitFor("the screen", () -> packs.getAdapter() != null);
        DonationLauncher.launch(host);
        ListView list = latestDialog().findViewById(IdRes.donationList);
        waitFor("the products", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Row 1 starts checked, so pick(-1) below buys it without a click.
        assertTrue(list.isItemChecked(1));
        pick(IdRes.donationList, -1);
        waitFor("the unpaid message", () -> string(StringIds.donationTitle).equals(dialogMessage()));
    }
}
