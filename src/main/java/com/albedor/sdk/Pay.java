/*
 * Routes price lookups and purchases to one of two billing managers. Google billing is used
 * whenever it reports itself available; otherwise the other pay manager is used, but only when the
 * stored app value "fragon_country" equals "1". init passes the same setup to both managers. pay
 * forwards the chosen manager's result unchanged to the caller's listener. The host activity must
 * pass its activity results through onActivityResult so Google purchase flows can finish.
 */
package com.albedor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.firebase.ui.auth.util.PlayServicesHelper;
import com.albedor.sdk.i.IPayListener;
import com.albedor.sdk.module.billing.GoogleBillingManager;
import com.albedor.sdk.module.billing.IBillingListener;
import com.albedor.sdk.module.billing.OtherPayManager;
import com.albedor.sdk.module.billing.Sku;
import com.albedor.sdk.util.DeviceUtil;
import com.albedor.sdk.util.Storage;

import java.util.Map;

public class Pay {

    public static final int PAY_TYPE_UNKNOWN    = 0;
    public static final int PAY_TYPE_GOOGLEPLAY = 1;
    public static final int PAY_TYPE_ALIPAY     = 2;
    public static final int PAY_TYPE_WXPAY      = 3;

    private static Pay m_instance = null;

    /**
     * Lazily creates the single shared instance on the first call; every later call returns that
     * same object.
     */
    public static synchronized Pay getInstance( ) {
        if ( m_instance == null ) {
            synchronized ( Pay.class ) {
                if ( m_instance == null ) {
                    m_instance = new Pay( );
                }
            }
        }
        return m_instance;
    }

    private Pay( ) {
    }

    /**
     * Both managers get the same context, key, SKU map and debug flag. Google setup finishes
     * asynchronously, so isAvailable can still be false right after this returns.
     */
    public void init( Context context, String public_key, Map<String, Sku.SkuS> skus, boolean isDebug ) {
        GoogleBillingManager.getInstance().init( context, public_key, skus, isDebug );
        OtherPayManager.getInstance().init( context, public_key, skus, isDebug );
    }

    /**
     * Returns "" when neither billing path applies.
     */
    public String getPriceStr( String id ) {
        // The other manager's price is read only when Google billing is unavailable and the stored
        // "fragon_country" value is exactly "1".
        String price = "";
        if ( GoogleBillingManager.getInstance().isAvailable() ) {
            price = GoogleBillingManager.getInstance().getPrice( id );
        } else {
            if ( Storage.getInstance().getAppData( "fragon_country" ).equals( "1" ) ) {
                price = OtherPayManager.getInstance().getPrice( id );
            }
        }
        return price;
    }

    public void pay( final Context context, String id, String order_id ,  String custom_order_id, final IPayListener cb ) {
        // Checks run in a fixed order: network, then login, then billing path. A caller who is
        // both offline and logged out therefore gets 3, not 18.
        if ( !DeviceUtil.isNetworkAvailable( context ) ) {
            cb.onFaild( 3 );
            return;
        }
        if ( !Account.getInstance().isLogin() ) {
            cb.onFaild( 18 );
            return;
        }
        // Each branch wraps the caller's listener, so the manager's success or its error code
        // reaches the caller unchanged.
        if ( GoogleBillingManager.getInstance().isAvailable() ) {
            GoogleBillingManager.getInstance().pay( context, id, order_id, custom_order_id, new IBillingListener() {
                @Override
                public void onSuccess() {
                    cb.onSuccess();
                }

                @Override
                public void onFaild( int errno ) {
                    cb.onFaild( errno );
                }
            } );
        } else {
            if ( Storage.getInstance().getAppData( "fragon_country" ).equals( "1" ) ) {
                OtherPayManager.getInstance().pay( context, id, order_id, custom_order_id, new IBillingListener() {
                    @Override
                    public void onSuccess() {
                        cb.onSuccess();
                    }

                    @Override
                    public void onFaild( int errno ) {
                        cb.onFaild( errno );
                    }
                } );
            } else {
                //检查googleplay有效性
                boolean isPlayAvailble = PlayServicesHelper.makePlayServicesAvailable( (Activity)context, 20003, null );
                // The context is cast to Activity just above, so pay needs an Activity when no
                // billing path applies. The helper's answer only decides whether 15 or 13 is
                // reported; the purchase fails either way.
                if ( isPlayAvailble ) {
                    cb.onFaild( 15 );
                } else {
                    cb.onFaild( 13 );
                }
            }
        }
    }

    /**
     * Only the Google manager receives these results, and it ignores them until its setup has
     * succeeded.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        GoogleBillingManager.getInstance().onActivityResult( requestCode, resultCode, data );
    }
}
