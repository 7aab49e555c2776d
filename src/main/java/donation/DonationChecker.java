/*
 * Checks the billing purchase history for past donations and reacts to new purchases by product
 * kind. checkDonationMade first makes sure the inherited billingClient is connected, calling
 * itself again once connected or passing -2 if connecting fails. When the client is ready it
 * queries in-app history, and handlePurchaseHistory hands the latest donation purchase time to the
 * continuation, or -1 when there is none or anything fails. handlePurchase takes a purchase with a
 * single product id and passes it to grantVoiceCreditAsync, consumeSfxPurchase or
 * registerSfxPurchaseAsync according to the product kind.
 */
package donation;

import logging.Log;

import crash.CrashReporter;

import J1.h_2;

import android.app.Activity;

import app.res.StringIds;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.velvara.evoicereader.ui.account.SfxPurchaseCallbacks;

import java.util.List;
import java.util.function.Consumer;

public class DonationChecker extends SfxPurchaseCallbacks
{
	public DonationChecker( Activity activity )
	{
		super( activity );
	}

	private void retryCheckDonation( Consumer<Long> continuation )
	{
		checkDonationMade( continuation );
	}

	private static void reportBillingUnavailable( Consumer<Long> continuation )
	{
		if ( Log.isLoggable( "BILLING", 6 ) )
			Log.error( "BILLING", "Cannot check if user made a donation, billing client failed to start." );
		continuation.accept( -2L );
	}

	/**
	 * Passes on the latest purchase time among donations. It passes -1 on a bad result, on
	 * null history, when none match, or on any exception.
	 */
	private void handlePurchaseHistory( Consumer<Long> continuation, BillingResult billingResult, List<PurchaseHistoryRecord> history )
	{
		try
		{
			// Starting at -1 lets any non-negative purchase time replace it; donation records at
			// 100 and 250 leave 250, and no match leaves -1.
			long lastDonationTime = -1;
			// 0 is the OK response code
			if ( billingResult.b() != 0 || history == null )
			{
				lastDonationTime = -1L;
			}
			else
			{
				for ( PurchaseHistoryRecord record : history )
				{
					// Only the first product id of each record is checked; a record with an empty
					// list throws, and the catch below then passes -1.
					String productId = record.b().get( 0 );
					if ( isDonation( productId ) )
					{
						long purchaseTime = record.c();
						if ( purchaseTime > lastDonationTime )
							lastDonationTime = purchaseTime;
					}
				}
			}
			continuation.accept( lastDonationTime );
		}
		catch ( Exception e )
		{
			if ( Log.isLoggable( "BILLING", 6 ) )
				Log.error( "BILLING", "Failed while checking if user made a donation.", e );
			continuation.accept( -1L );
		}
	}

	@Override
	protected int getGenericErrorStringId()
	{
		return StringIds.donationTitle;
	}

	@Override
	protected int getServerErrorStringId()
	{
		return StringIds.donationMessage;
	}

	@Override protected void handlePurchase( Purchase purchase )
	{
		final List<String> productIds = purchase.c();
		// Purchases with zero or several product ids are logged and otherwise ignored, since the
		// routing below looks at one id only.
		if ( productIds.size() != 1 )
		{
			CrashReporter.logException( new Exception( "Found a purchase with an unexpected number of donations: " + purchase ) );
			return;
		}

		final String productId = productIds.get( 0 );
		// 1 is the purchased state
		final int purchaseState = purchase.d();
		if ( isVoiceProduct( productId ) )
		{
			// Voice credit and sound packs are handled only in the purchased state; other states are
			// ignored silently. Only a donation shows an error for them.
			if ( purchaseState == 1 )
				grantVoiceCreditAsync( purchase, 0, true );
		}
		else if ( isDonation( productId ) )
		{
			if ( purchaseState == 1 )
			{
				CrashReporter.logEvent( "DONATION_COMPLETE", null );
				consumeSfxPurchase( purchase, null, false );
			}
			else
				handleResponseCode( 8 );
		}
		else if ( isSoundPack( productId ) )
		{
			if ( purchaseState == 1 )
				registerSfxPurchaseAsync( purchase, 0, true );
		}
		else
			CrashReporter.logException( new Exception( "Found a purchase with an unexpected product: " + purchase ) );
	}

	public void checkDonationMade( Consumer<Long> continuation )
	{
		try
		{
			if ( billingClient == null || !billingClient.c() )
			{
				// Connects first; on success the whole check runs again from the top, and on
				// failure the continuation receives -2.
				connectBillingClient( () -> retryCheckDonation( continuation ), () -> reportBillingUnavailable( continuation ) );
				return;
			}

			// Queries the history of in-app products, whose records reach handlePurchaseHistory
			// through the callback.
			final h_2 params = h_2.a().b( "inapp" ).a();
			billingClient.g( params, ( billingResult, history ) -> handlePurchaseHistory( continuation, billingResult, history ) );
		}
		catch ( Exception e )
		{
			if ( Log.isLoggable( "BILLING", 6 ) )
				Log.error( "BILLING", "Cannot check if user made a donation.", e );
			continuation.accept( -1L );
		}
	}
}
