package donation;

import android.app.Activity;

import com.velvara.evoicereader.ui.account.AccountBaseActivity;

/**
 * Opens the donation picker. The screens that offer donating are AccountBaseActivity screens,
 * which the purchase flow reports its outcome to.
 */
public final class DonationLauncher
{
	private DonationLauncher()
	{
	}

	public static void launch( Activity activity )
	{
		if ( activity instanceof AccountBaseActivity )
			new DonationDialog( (AccountBaseActivity) activity ).showDonationDialog();
	}
}
