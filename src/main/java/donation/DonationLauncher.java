package donation;

import com.velvara.evoicereader.ui.account.AccountBaseActivity;

/**
 * Opens the donation picker from a menu item, badge or button.
 */
public class DonationLauncher {
    private DonationLauncher() {
    }

    public static void launch(AccountBaseActivity activity) {
        new DonationDialog(activity).showDonationDialog();
    }
}
