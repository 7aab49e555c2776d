/*
 * Shows a dialog that lists the donation products the billing service can offer and starts a
 * purchase of the one picked. showDonationDialog builds the dialog first, with a progress bar and
 * donate and cancel buttons, then asks a DonationChecker to query PRODUCT_IDS; when products
 * arrive, the listener fills the list and sets selectedProduct. That field is the state shared
 * between the list, which updates it on each click, and the donate button, which passes it to
 * startProductPurchase. Pressing donate before the list loads therefore starts the default
 * product.
 */
package donation;

import crash.CrashReporter;

import app.dialog.DialogHelper;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.StyleIds;

import logging.Log;

import com.velvara.evoicereader.ui.account.AccountBaseActivity;
import com.velvara.evoicereader.ui.account.SfxPurchaseCallbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DonationDialog
{
	/**
	 * Order matters: the list shows the available ids in this order, and the default row 1 counts
	 * within that filtered list.
	 */
	public static final String[] PRODUCT_IDS = {
			"donate_2",
			"donate_4",
			"donate_8"
	};

	private final AccountBaseActivity activity;
	private String selectedProduct;

	public DonationDialog( AccountBaseActivity activity )
	{
		// Index 1 matches the item that onProductsLoaded checks by default when all are listed.
		this.selectedProduct = PRODUCT_IDS[1];
		this.activity = activity;
	}

	/**
	 * Keeps the ids that the loaded map has an entry for, in PRODUCT_IDS order; a map holding
	 * donate_2 and donate_8 yields those two, so donate_8 becomes row 1.
	 */
	private String[] collectAvailableProducts( Map<String, SfxPurchaseCallbacks.PurchaseInfo> products )
	{
		final List<String> list = new ArrayList<>( PRODUCT_IDS.length );
		for ( String productId : PRODUCT_IDS )
		{
			final SfxPurchaseCallbacks.PurchaseInfo product = products.get( productId );
			if ( product != null )
				list.add( productId );
		}
		return list.toArray( new String[0] );
	}

	private void onDonateClicked( DonationChecker purchaseCallbacks, DialogInterface dialogInterface, int ignored )
	{
		purchaseCallbacks.startProductPurchase( selectedProduct );
		try { dialogInterface.dismiss(); } catch ( Exception ignored2 ) {}
	}

	private static void onCancelClicked( DialogInterface dialog, int which )
	{
		try { dialog.dismiss(); } catch ( Exception ignored ) {}
	}

	public void showDonationDialog()
	{
		// Returns without logging or showing anything while the activity is finishing or
		// destroyed.
		if ( activity.isDestroyed() || activity.isFinishing() )
			return;
		CrashReporter.logEvent( "CLICK_DONATE", null );
		try
		{
			final View view = activity.getLayoutInflater().inflate( LayoutIds.donationDialog, null );
			final ListView listView = view.findViewById( IdRes.donationList );
			listView.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
			final DonationChecker purchaseCallbacks = new DonationChecker( activity );
			// Not cancelable, so the dialog closes only through its buttons or the listener's
			// error path.
			final AlertDialog dialog = new AlertDialog.Builder( activity, StyleIds.dialogTheme )
					.setCancelable( false )
					.setView( view )
					.setPositiveButton( activity.getString( StringIds.donate ), ( dialogInterface, which ) -> onDonateClicked( purchaseCallbacks, dialogInterface, which ) )
					.setNegativeButton( activity.getString( StringIds.cancel ), DonationDialog::onCancelClicked )
					.setTitle( StringIds.donationDialogTitle )
					.show();
			final SfxPurchaseCallbacks.PurchaseListener purchaseListener = new SfxPurchaseCallbacks.PurchaseListener()
			{
				@Override
				public void onProductsLoaded( Map<String, SfxPurchaseCallbacks.PurchaseInfo> products )
				{
					try
					{
						final ProgressBar progressBar = view.findViewById( IdRes.donationProgress );
						progressBar.setVisibility( View.INVISIBLE );

						// The rows show the product ids themselves, not separate titles.
						final String[] productTitles = collectAvailableProducts( products );
						final ArrayAdapter<String> adapter = new ArrayAdapter<>( activity, LayoutIds.donationListItem, productTitles );
						listView.setAdapter( adapter );
						// Row 1 is checked by default, or the only row when fewer are shown; the
						// selection follows the row checked.
						final int row = Math.min( 1, productTitles.length - 1 );
						// Three available ids give row 1 and a single id gives row 0; with none,
						// row is -1 and the guard below keeps the earlier selection.
						listView.setSelection( row );
						listView.setItemChecked( row, true );
						if ( row >= 0 )
							selectedProduct = productTitles[ row ];
						listView.setOnItemClickListener( this::onProductSelected );
					}
					catch ( Exception e )
					{
						if ( Log.isLoggable( "DONATE", 6 ) )
							Log.error( "DONATE", "Failed to list donation products.", e );
						// Reuses the error path, which shows the message and dismisses the dialog.
						onError( StringIds.donationListFailed );
					}
				}

				@Override
				public void onError( int errorCode )
				{
					DialogHelper.showMessage( activity, StringIds.donationErrorTitle, errorCode );
					try { dialog.dismiss(); } catch ( Exception ignored2 ) {}
				}

				private void onProductSelected( AdapterView adapterView, View view, int position, long id )
				{
					// The position maps into the list that was shown, which skips missing products.
					selectedProduct = (String) adapterView.getItemAtPosition( position );
				}
			};
			purchaseCallbacks.queryProducts( Arrays.asList( PRODUCT_IDS ), purchaseListener );
		}
		catch ( Exception e )
		{
			CrashReporter.logException( new Exception( "Donation error: failed to show the list.", e ) );
			activity.showErrorMessage( StringIds.donationListFailed );
		}
	}
}
