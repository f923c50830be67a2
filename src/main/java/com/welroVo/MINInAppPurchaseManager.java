package com.welroVo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.AdMob.MINAdMobConfig;
import com.eltatia.common.MINApplication;
import com.eltatia.common.MINMainActivity;
import com.eltatia.common.StringUtils;
import com.model.MINAppConfiguration;
import com.modere.shifting_retail_usa.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MINInAppPurchaseManager implements IabBroadcastReceiver.IabBroadcastListener
{
	// Debugging
	private final String TAG = this.getClass().getSimpleName();


	// Broadcasts
	public static final String BROADCAST_PRODUCT_INVENTORY_UPDATED = "com.eltatia.broadcast.product_inventory_updated";
	public static final String BROADCAST_PRODUCT_PURCHASED = "com.eltatia.broadcast.product_purchased";
	public static final String EXTRA_SUCCESS = "com.eltatia.extra.success";
	public static final String EXTRA_PRODUCT_SKU = "com.eltatia.extra.product_sku";


	private String SKU_ANDROID_TEST_PURCHASE_GOOD = "android.test.purchased";


	// Singleton
	private static MINInAppPurchaseManager sharedInstance = null;

	// Context
	private Context mContext = null;

	// Operation support
	private boolean mInitialized;


	// The helper object for doing billing support
	private IabHelper mIabHelper;
	private IabBroadcastReceiver mIabBroadcastReceiver;

	public Inventory inventory;

	// Unique request code for making purchase requests to Google Play
	private static int requestCode;

	public static int getRequestCode()
	{
		requestCode++;
		return requestCode;
	}

	// Get shared instance
	public static MINInAppPurchaseManager getSharedInstance()
	{
		if (sharedInstance == null)
		{
			sharedInstance = new MINInAppPurchaseManager();
		}
		return sharedInstance;
	}


	// Private constructor for singleton
	private MINInAppPurchaseManager()
	{
		mContext = MINApplication.getAppContext();
	}


	/**
	 * Initialize the MINInAppPurchaseManager
	 */
	public void initialize(Context context, final IabHelper.QueryInventoryFinishedListener listener)
	{
		// Return if already initialized
		if (mInitialized)
		{
			IabResult queryInventoryResult = new IabResult(0, "Already initialized");
			listener.onQueryInventoryFinished(queryInventoryResult, null);
			return;
		}

		mContext = context;

		// Create IabHelper for making Google Play In App Purchases
		String googlePublicLicenseKey = mContext.getString(R.string.google_public_license_key);

		if (!StringUtils.isNullOrBlank(googlePublicLicenseKey))
		{
			mIabHelper = new IabHelper(mContext, googlePublicLicenseKey);
			mIabHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener
			// will be called once setup completes.
			Log.d(TAG, "Starting setup.");
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					Log.d(TAG, "Setup finished.");

					// Quit if setup was unsuccessful
					if (!result.isSuccess())
					{
						String message = "Problem setting up in-app billing: " + result;
						alertUser(message);

						// Send query inventory finished listener
						IabResult queryInventoryResult = new IabResult(2, "Startup was unsuccessful");
						listener.onQueryInventoryFinished(queryInventoryResult, null);
						return;
					}

					mInitialized = true;

					// Check if IabHelper available
					if (mIabHelper == null)
					{
						// Send query inventory finished listener
						IabResult queryInventoryResult = new IabResult(2, "No IabHelper available");
						listener.onQueryInventoryFinished(queryInventoryResult, null);
						return;
					}

					// Create broadcast receiver and register it to handle broadcasts
					mIabBroadcastReceiver = new IabBroadcastReceiver(MINInAppPurchaseManager.this);
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					mContext.registerReceiver(mIabBroadcastReceiver, broadcastFilter);

					// Query In App Purchase inventory
					queryInventory(new IabHelper.QueryInventoryFinishedListener()
					{
						public void onQueryInventoryFinished(IabResult result, Inventory inv)
						{
							// Call listener
							listener.onQueryInventoryFinished(result, inv);
						}
					});

				}
			});
		}
		else
		{
			// Report missing license key
			IabResult queryInventoryResult = new IabResult(2, "Missing Google public license key");
			listener.onQueryInventoryFinished(queryInventoryResult, null);
		}
	}


	/**
	 * Query the user's In App Purchase inventory
	 */
	public void queryInventory(final IabHelper.QueryInventoryFinishedListener listener)
	{
		Log.d(TAG, "Setup successful. Querying inventory.");
		try
		{
			MINInAppPurchaseConfig inAppPurchaseConfig = MINAppConfiguration.getSharedInstance().getInAppPurchaseConfig();
			if (inAppPurchaseConfig != null)
			{
				// Add each desired sku to our skus to check the inventory for
				List<String> moreItemSKUs = new ArrayList<>();
				List<String> moreSubsSKUs = new ArrayList<>();
				for (MINProductSKU productSKU : inAppPurchaseConfig.productSKUsArray)
				{
					if (productSKU.productType.equalsIgnoreCase("inapp"))
					{
						moreItemSKUs.add(productSKU.androidProductSKU);
					}
					else if (productSKU.productType.equalsIgnoreCase("subs"))
					{
						moreSubsSKUs.add(productSKU.androidProductSKU);
					}
				}

				mIabHelper.queryInventoryAsync(true, moreItemSKUs, moreSubsSKUs, new IabHelper.QueryInventoryFinishedListener()
				{
					public void onQueryInventoryFinished(IabResult result, Inventory inventory)
					{
						Log.d(TAG, "Query inventory finished.");

						// Have we been disposed of in the meantime? If so, quit.
						if (mIabHelper == null) return;

						// Is it a failure?
						if (result.isFailure())
						{
							alertUser("Failed to query inventory: " + result);
						}
						else
						{
							Log.d(TAG, "Query inventory was successful.");
							MINInAppPurchaseManager.this.inventory = inventory;
						}

						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
			else
			{
				// Send query inventory finished listener
				IabResult queryInventoryResult = new IabResult(2, "No MINInAppPurchaseConfig object available");
				listener.onQueryInventoryFinished(queryInventoryResult, null);
			}
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			alertUser("Error querying inventory. Another async operation in progress.");

			// Send query inventory finished listener
			IabResult queryInventoryResult = new IabResult(2, "Error querying inventory. Another async operation in progress.");
			listener.onQueryInventoryFinished(queryInventoryResult, null);
		}
	}


	/**
	 * Launch In App Purchase flow for a given SkuDetails object
	 */
	public void purchaseProduct(Activity activity, SkuDetails productToBuy)
	{
		try
		{
			MINInAppPurchaseConfig inAppPurchaseConfig = MINAppConfiguration.getSharedInstance().getInAppPurchaseConfig();
			if (inAppPurchaseConfig != null)
			{
				MINProductSKU productSKU = inAppPurchaseConfig.findProductBySKU(productToBuy.getSku());
				if (productSKU != null)
				{
					// Add replaces for proper subscription upgrades
					List<String> replacementSKUs = new ArrayList<>(productSKU.replacesSet);

					mIabHelper.launchPurchaseFlow(activity, productToBuy.getSku(), productToBuy.getType(),
							replacementSKUs, getRequestCode(),  mPurchaseFinishedListener, getDeveloperPayload(productToBuy));

				}
			}
		}
		catch (IabHelper.IabAsyncInProgressException e)
		{
			alertUser("Error launching purchase flow. Another async operation in progress.");

		}
	}


	IabHelper.QueryInventoryFinishedListener mInAppPurchaseInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mIabHelper == null) return;

			boolean bSuccessful;

			// Is it a failure?
			if (result.isFailure())
			{
				alertUser("Failed to query inventory: " + result);
				bSuccessful = false;
			}
			else
			{
				Log.d(TAG, "Query inventory was successful.");
				MINInAppPurchaseManager.this.inventory = inventory;

				bSuccessful = true;
			}

			// Create intent for BROADCAST_PRODUCT_INVENTORY_UPDATED and send local broadcast
			Intent intent = new Intent(BROADCAST_PRODUCT_INVENTORY_UPDATED);
			intent.putExtra(EXTRA_SUCCESS, bSuccessful);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		}
	};

	// Called when a purchase flow is complete
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			if (mIabHelper == null) return; // if we were disposed of in the meantime, quit.

			if (result.isFailure())
			{
				alertUser("Error purchasing: " + result);
				return;
			}
			if (!verifyDeveloperPayload(purchase))
			{
				alertUser("Error purchasing. Authenticity verification failed.");
				return;
			}

			Log.d(TAG, "Purchase successful.");

			String purchaseSku = purchase.getSku();

			// Create intent for BROADCAST_PRODUCT_PURCHASED and send local broadcast
			Intent intent = new Intent(BROADCAST_PRODUCT_PURCHASED);
			intent.putExtra(EXTRA_SUCCESS, true);
			intent.putExtra(EXTRA_PRODUCT_SKU, purchaseSku);
			LocalBroadcastManager.getInstance(MINMainActivity.getSharedInstance()).sendBroadcast(intent);

            alertUser("Purchase finished: " + result + "\n" +
                            "Message: " + result.getMessage() + "\n" +
                            "Purchase: " + purchase + "\n" +
                            "ItemType: " + purchase.getItemType() + "\n" +
                            "OrderID: " + purchase.getOrderId() + "\n" +
                            "PackageName: " + purchase.getPackageName() + "\n" +
                            "SKU: " + purchase.getSku() + "\n" +
                            "PurchaseTime: " + purchase.getPurchaseTime() + "\n" +
                            "PurchaseState: " + purchase.getPurchaseState() + "\n" +
                            "DeveloperPayload: " + purchase.getDeveloperPayload() + "\n" +
                            "Token: " + purchase.getToken() + "\n" +
                            "OriginalJSON: " + purchase.getOriginalJson() + "\n" +
				            "Signature: " + purchase.getSignature() + "\n" +
	                        "IsAutoRenewing: " + purchase.isAutoRenewing() + "\n");
		}
	};


	// Dispose of the billing helper
	public void dispose()
	{
    	try
    	{
    		if (mIabHelper != null)
    		{
    			mIabHelper.dispose();
    		}
		}
    	catch (IabHelper.IabAsyncInProgressException e)
    	{
			e.printStackTrace();
		}
    	mIabHelper = null;
    	mInitialized = false;

		if (mIabBroadcastReceiver != null)
		{
			mContext.unregisterReceiver(mIabBroadcastReceiver);
			mIabBroadcastReceiver = null;
		}
	}


	// Hands the result of the store's purchase screen to the billing helper
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return (mIabHelper != null) && mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}


	public void receivedBroadcast()
	{
		// Received a broadcast notification that the inventory of items has changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		// Queries the configured products too, so the inventory keeps their details
		queryInventory(mInAppPurchaseInventoryListener);
	}


	private void alertUser(final String message)
	{
		// Log error
		Log.d(TAG, "Error in MINInAppPurchaseManager: " + message);

		// Present if we are in foreground
		{
			if (MINMainActivity.getSharedInstance().isAppInForeground)
			{
				Handler mainHandler = new Handler(mContext.getMainLooper());
				Runnable myRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder bld = new AlertDialog.Builder(MINMainActivity.getSharedInstance());
						bld.setMessage(message);
						bld.setNeutralButton("OK", null);
						Log.d(TAG, "Showing alert dialog: " + message);
						bld.create().show();
					}
				};
				mainHandler.post(myRunnable);
			}
		}
	}


	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p)
	{
		String payload = p.getDeveloperPayload();

       /*
        * IMPORTANT: Verify the developer payload of the purchase here.
        * It is your responsibility to protect against 'man-in-the-middle' attacks.
        * What you must do is check that the developer payload string you
        * sent with the purchase request is identical to this payload.
        * For added security, include some randomized information in the
        * payload, and keep it on your device. Or, verify the developer payload using your own servers.
        **/
		return true;
	}

	public String getDeveloperPayload(SkuDetails productToBuy)
	{
		return "MINPayloadItem";
	}


	public Purchase getPurchase(String androidProductSKU)
	{
		if (!StringUtils.isNullOrBlank(androidProductSKU))
		{
			if ((inventory != null)
					&& (inventory.mPurchaseMap != null))
			{
				Purchase purchaseItem = inventory.mPurchaseMap.get(androidProductSKU);
				return purchaseItem;
			}
		}

		return null;
	}


	/*
	 * Checks if the specified sku is replaced by any product the user owns
	 *
	 * If this returns true, the product sku is replaced by a product the user owns.
	 * If this returns false, the product sku is not replaced by any other product the user owns.
	 */
	public boolean replacedByOtherPurchase(String androidProductSKU)
	{
		if (!StringUtils.isNullOrBlank(androidProductSKU))
		{
			MINInAppPurchaseConfig inAppPurchaseConfig = MINAppConfiguration.getSharedInstance().getInAppPurchaseConfig();
			if ((inventory != null)
					&& (inventory.mPurchaseMap != null)
					&& (inAppPurchaseConfig != null))
			{
				for (Map.Entry<String, Purchase> entry : inventory.mPurchaseMap.entrySet())
				{
					String purchaseSKU = entry.getKey();
					Purchase purchaseItem = entry.getValue();

					MINProductSKU productSKU;
					for (Iterator<MINProductSKU> iterator = inAppPurchaseConfig.productSKUsArray.iterator(); iterator.hasNext(); ) {
						productSKU = iterator.next();
						if (productSKU.androidProductSKU.equals(purchaseSKU)) {
							// This productSKU equals this purchase product SKU
							// Check if we are replaced by this product
							if (productSKU.replacesSet.contains(androidProductSKU)) {
								// It contains
								return true;
							}
						}
					}
				}
			}
		}

		return false;
	}


	public boolean hasValidLicenseForPageType(MINAdMobConfig.MINAdMobPageDefinition adMobPageDefinition)
	{
		if (adMobPageDefinition != null)
		{
			// Loop through all valid product sku's and see if this user has any of them,
			// as valid licenses for this view controller page are any one of the SKU's.
			for (String licenseSKU : adMobPageDefinition.validProductSKUSet)
			{
				Purchase purchaseItem = getPurchase(licenseSKU);
				if (purchaseItem != null)
				{
					return true;
				}
			}
		}

		return false;
	}
}
