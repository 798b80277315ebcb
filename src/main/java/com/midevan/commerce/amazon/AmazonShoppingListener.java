package com.midevan.commerce.amazon;

import android.app.Activity;
import android.util.Log;

import com.midevan.community.StaticStorageApplication;
import com.midevan.community.interfaces.StaticStorage;
import com.amazon.device.associates.AssociatesAPI;
import com.amazon.device.associates.NoListenerException;
import com.amazon.device.associates.NotInitializedException;
import com.amazon.device.associates.PurchaseExperience;
import com.amazon.device.associates.PurchaseResponse;
import com.amazon.device.associates.ReceiptsResponse;
import com.amazon.device.associates.SearchByIdResponse;
import com.amazon.device.associates.SearchResponse;
import com.amazon.device.associates.ServiceStatusResponse;
import com.amazon.device.associates.ShoppingListener;

import java.util.Set;

/**
 * 
 * ShoppingListener for Amazon In-App Purchasing. Delegates to local listener for task specific events.
 * This instance is stored in Application object for typical access from Fragments by using
 * the getInstance() method.
 * 
 * 
 */
public class AmazonShoppingListener implements ShoppingListener {

    /** The static key name for this listener. */
    public static final String STATIC_KEY_NAME = "AmazonShoppingListener";

    /**
     * Log tag is the fully qualified class name, so every message from this class shares one tag.
     */
    private static final String TAG = AmazonShoppingListener.class.getName();

    // Is IAPPhysical supported?
    public boolean isIAPPhysicalSupported = false;
    // Is Product search supported?
    public boolean isSearchSupported = false;
    // Can get receipts
    public boolean canGetReceipts = false;
    // Current User ID
    public String userID = null;
    
    /**
     * Only one delegate at a time. While it is null, callbacks still update the status fields here
     * but are not passed on.
     */
    private ShoppingListener mLocalShoppingListener;

    // ////////////////////////////////////////////////////////////////////////
    // Instantiation
    // ////////////////////////////////////////////////////////////////////////    
    /**
     * Get the instance from the passed storage object, or create one using the passed application key.
     * 
     * @param aAmazonApplicationKey
     *            Application key
     * @param aStaticStorage
     *            A StaticStorageApplication for storing the Shopping Listener.
     * @return A newly allocated Shopping Listener or one obtained from the StaticStorage
     */
    public static AmazonShoppingListener getInstance(String aAmazonApplicationKey, StaticStorageApplication aStaticStorage) {
        // Looks up under the fully qualified class name, which is the key initWithStaticStorage
        // stores under. STATIC_KEY_NAME is not used for this lookup.
        AmazonShoppingListener listener = (AmazonShoppingListener) aStaticStorage.getStatic(AmazonShoppingListener.class
                .getName());
        // Only the first call creates and initialises. Later calls return the stored instance and
        // ignore aAmazonApplicationKey.
        if (listener == null) {
            listener = initWithStaticStorage(aAmazonApplicationKey, aStaticStorage);
        }
        return listener;
    }

    /**
     * Get the instance stored in the StaticStorage (e.g. application object) associated with the
     * passed activity.
     * 
     * @param aActivity The Activity context for the Application
     * @return The instance.
     */
    public static AmazonShoppingListener getInstance(Activity aActivity) {
        // Returns null until the other getInstance overload has stored an instance. The
        // application object must implement StaticStorage or this cast throws.
        AmazonShoppingListener listener = (AmazonShoppingListener) ((StaticStorage) aActivity.getApplication())
                .getStatic(AmazonShoppingListener.class.getName());
        return listener;
    }

    /**
     * Always returns a stored listener, even when SDK setup fails. Failures are only logged, and
     * the support flags then stay false.
     */
    private static AmazonShoppingListener initWithStaticStorage(String aAmazonApplicationKey,
            StaticStorageApplication aStaticStorage) {
        AmazonShoppingListener listener = new AmazonShoppingListener();
        // Stored before the SDK is initialised, so a failed initialisation is not retried: later
        // getInstance calls find this instance and return it.
        aStaticStorage.setStatic(AmazonShoppingListener.class.getName(), listener);
        try {
            AssociatesAPI.Config config = new AssociatesAPI.Config(aAmazonApplicationKey, aStaticStorage.getApplicationContext());
            AssociatesAPI.initialize(config);
            try {
                // The listener must be registered before getServiceStatus, or the status callback
                // would have no receiver.
                AssociatesAPI.getShoppingService().setListener(listener);
                // Initiate the "getServiceStatus" call. The SDK
                // will call back this ShoppingListener implementation.
                AssociatesAPI.getShoppingService().getServiceStatus();

            } catch (NotInitializedException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (NoListenerException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            
        } catch (Throwable e) {
            // Catches every Throwable, Errors included, so SDK setup can never throw out of
            // getInstance.
            Log.e(TAG, e.getMessage(), e);
        }

        return listener;
    }

    /**
     * Set the delegate shopping listener. Event will be passed to this object.
     * @param aLocalShoppingListener
     */
    public void setLocalShoppingListener(ShoppingListener aLocalShoppingListener) {
        // Replaces any previous delegate. Passing null stops forwarding.
        mLocalShoppingListener = aLocalShoppingListener;
    }



    // ///////////////////////////////////////////////////////////
    // ShoppingListener Methods
    // ///////////////////////////////////////////////////////////
    @Override
    public void onSearchResponse(SearchResponse response) {
        // Logged at error level even though this is a normal callback.
        Log.e(TAG, "onSearchResponse returned");
        if (mLocalShoppingListener != null) {
            mLocalShoppingListener.onSearchResponse(response);
        }
    }

    @Override
    public void onSearchByIdResponse(SearchByIdResponse response) {
        Log.e(TAG, "onSearchByIdResponse returned");
        if (mLocalShoppingListener != null) {
            mLocalShoppingListener.onSearchByIdResponse(response);
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (mLocalShoppingListener != null) {
            mLocalShoppingListener.onPurchaseResponse(response);
        }
    }

    @Override
    public void onReceiptsResponse(ReceiptsResponse response) {
        if (mLocalShoppingListener != null) {
            mLocalShoppingListener.onReceiptsResponse(response);
        }
    }

    @Override
    public void onServiceStatusResponse(ServiceStatusResponse serviceStatusResponse) {
        
        // These two flags are overwritten on every status response.
        isSearchSupported = serviceStatusResponse.canSearch();
        canGetReceipts = serviceStatusResponse.canGetReceipts();
        
        Set<PurchaseExperience> purchaseExperience = serviceStatusResponse.getSupportedPurchaseExperiences();
        
        // Check if IAP Physical Experience is supported
        if (purchaseExperience.contains(PurchaseExperience.IN_APP)) {
            // Only ever set to true. Once a response reports IN_APP, a later response without it
            // does not clear the flag.
            isIAPPhysicalSupported = true;
        }        
        
        if (isIAPPhysicalSupported) {
            // The user id is read only when IN_APP is supported. Otherwise userID keeps its
            // previous value, which starts as null.
            userID = serviceStatusResponse.getUserData().getUserId();
        }
        
        if(isIAPPhysicalSupported) {
            Log.d(TAG,"Amazon IAP Supported");
        } else {
            Log.d(TAG,"Amazon IAP NOT Supported");
        }
        
        // Forwarded after the fields above are updated, so the delegate can read the new flags and
        // userID.
        if (mLocalShoppingListener != null) {
            mLocalShoppingListener.onServiceStatusResponse(serviceStatusResponse);
        }
    }



}
