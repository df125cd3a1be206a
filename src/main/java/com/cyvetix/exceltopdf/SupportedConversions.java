/*
 * Shows which conversions the user has unlocked and offers the next purchase. While the screen is
 * started, a receiver registered in onStart and removed in onStop catches the show-notification
 * broadcast and cancels its result, so notifications are held back. updateUI reads the purchase
 * flags from PersistantStorage. It offers fast conversions first and shows the all-conversions
 * pack only after fast conversions are bought. The two promo checks compare Remote Config expiry
 * values with the minutes since the stored discount start, and while a promo runs the price is
 * replaced by a shopping icon.
 */
package com.cyvetix.exceltopdf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

public class SupportedConversions extends AppCompatActivity {
    private static final int REQUEST_PURCHASE_FAST_CONVERSIONS = 202;
    private PersistantStorage mPersistantStorage;
    private CardView mAllConversionsOffer;
    private CardView mFastConversionsOffer;

    private TextView mFastConversionsOfferPrice;
    private ImageView mFastConversionsOfferShoppingIcon;

    private TextView mAllConversionsOfferPrice;
    private ImageView mAllConversionsOfferShoppingIcon;

    private ImageView mFastConversionsCheck;
    private ImageView mFastConversionsLock;
    private TextView mFastConversionsSubtitle;
    private LinearLayout mFastConversionsRow;
    private LinearLayout mAllConversionsInfo;

    /**
     * Sets the result to RESULT_CANCELED instead of acting on the intent; a result code only
     * travels back to the sender when the broadcast is ordered.
     */
    private BroadcastReceiver mShouldShowNotificationBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //intercept notification action, we don't want to show it
            setResultCode(Activity.RESULT_CANCELED);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supported_conversions);

        mFastConversionsCheck = (ImageView) findViewById(R.id.pdf_to_word_conversion_check);
        mFastConversionsLock = (ImageView) findViewById(R.id.pdf_to_word_conversion_lock);
        mFastConversionsSubtitle = (TextView) findViewById(R.id.pdf_to_word_conversion_subtitle);

        mAllConversionsOffer = (CardView) findViewById(R.id.all_conversinos_pack_offer);
        mFastConversionsOffer = (CardView) findViewById(R.id.pdf_to_word_offer);

        mFastConversionsOfferPrice = (TextView) findViewById(R.id.pdf_to_word_offer_price);
        mFastConversionsOfferShoppingIcon = (ImageView) findViewById(R.id.pdf_to_word_offer_shopping_icon);

        mAllConversionsOfferPrice = (TextView) findViewById(R.id.all_conversinos_pack_offer_price);
        mAllConversionsOfferShoppingIcon = (ImageView) findViewById(R.id.all_conversinos_pack_offer_shopping_icon);

        mAllConversionsInfo = (LinearLayout) findViewById(R.id.all_conversions_labels);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mPersistantStorage = new PersistantStorage(this);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter("com.cyvetix.exceltopdf.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the PRIVATE permission can reach this receiver. The registration is
        // paired with unregisterReceiver in onStop, so the two calls must stay in matching
        // lifecycle callbacks.
        registerReceiver(mShouldShowNotificationBroadcastReceiver, filter, "com.cyvetix.exceltopdf.PRIVATE", null);

        // Runs on every start rather than in onCreate, so the screen reflects a purchase made in
        // PurchasesActivity when the user comes back.
        updateUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; returning true still shows the toolbar, whose up arrow is handled
        // below.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id){
            // The toolbar up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Offer cards are chosen in a nested order: the fast-conversions card first, and the
     * all-conversions card only once fast conversions are owned. The lock and check icons and the
     * all-conversions labels are then set on their own from the same two flags.
     */
    public void updateUI () {

        // mFastConversionsOffer
        if(!mPersistantStorage.areFastConversionsPurchased()) {
            mFastConversionsOffer.setVisibility(View.VISIBLE);
            mFastConversionsOffer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SupportedConversions.this, PurchasesActivity.class));
                }
            });

            // During the fast-conversions promo the price text is left unset and only the shopping
            // icon is shown.
            if(!isFCPromoActive()) {
                // When no price string is available, the shopping icon stands in for the price.
                if(ConversionDataCenter.get(this).getFastConversionPrice() != null) {
                    mFastConversionsOfferPrice.setVisibility(View.VISIBLE);
                    mFastConversionsOfferPrice.setText(ConversionDataCenter.get(this).getFastConversionPrice());
                } else {
                    mFastConversionsOfferShoppingIcon.setVisibility(View.VISIBLE);
                }
            }
            else {
                mFastConversionsOfferShoppingIcon.setVisibility(View.VISIBLE);
            }
        }
        else {
            // Reached only when fast conversions are already purchased; only then is the
            // all-conversions pack considered.
            mFastConversionsOffer.setVisibility(View.GONE);

            // mAllConversionsOffer
            if(!mPersistantStorage.areAllConversionsPurchased()) {
                mAllConversionsOffer.setVisibility(View.VISIBLE);
                mAllConversionsOffer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(SupportedConversions.this, PurchasesActivity.class));
                    }
                });
                // Same price-or-icon rule as the fast offer, but driven by the BE promo check.
                if(!isBEPromoActive()) {
                    if (ConversionDataCenter.get(this).getAllConversionsPrice() != null) {
                        mAllConversionsOfferPrice.setVisibility(View.VISIBLE);
                        mAllConversionsOfferPrice.setText(ConversionDataCenter.get(this).getAllConversionsPrice());
                    } else {
                        mAllConversionsOfferShoppingIcon.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    mAllConversionsOfferShoppingIcon.setVisibility(View.VISIBLE);
                }
            }
            else {
                // Both purchases are owned, so no offer card is shown at all.
                mAllConversionsOffer.setVisibility(View.GONE);

            }
        }

        // Evaluated regardless of which offer branch ran above, so the lock state always matches
        // the stored flag.
        if (mPersistantStorage.areFastConversionsPurchased()) {
            mFastConversionsSubtitle.setText(getString(R.string.unlocked_conversion));
            mFastConversionsCheck.setVisibility(View.VISIBLE);
            mFastConversionsLock.setVisibility(View.GONE);
        }
        else {
            mFastConversionsSubtitle.setText(getString(R.string.locked_conversion));
            mFastConversionsCheck.setVisibility(View.GONE);
            mFastConversionsLock.setVisibility(View.VISIBLE);
        }

        // The all-conversions labels appear only after the pack has been bought.
        if(mPersistantStorage.areAllConversionsPurchased()) {
            mAllConversionsInfo.setVisibility(View.VISIBLE);
        }
        else {
            mAllConversionsInfo.setVisibility(View.GONE);
        }

    }
    @Override
    public void onStop() {
        super.onStop();

        // Must balance the registerReceiver in onStart, so the suppression stops when the screen
        // is no longer started.
        unregisterReceiver(mShouldShowNotificationBroadcastReceiver);
    }


    // Checks if the fast conversions promotion is active
    public boolean isFCPromoActive(){
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Applies default settings on each call and fetches nothing, so the values read below are
        // whatever Remote Config currently holds.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        long expireTime;

        // Condition "a" selects the a-variant expiry; any other value, including an empty string,
        // falls back to the b-variant.
        if (mFirebaseRemoteConfig.getString("fc_promotion_condition").equals("a")) {
            expireTime = mFirebaseRemoteConfig.getLong("fc_promotion_a_expire_time");
        } else {
            expireTime = mFirebaseRemoteConfig.getLong("fc_promotion_b_expire_time");
        }

        long now = System.currentTimeMillis();
        // Integer division floors the elapsed time to whole minutes. For example, 95.5 minutes
        // since the discount started gives 95; with expireTime 120, 120 - 95 = 25 > 0, so the
        // offer is still running. With expireTime 95 the difference is 0 and the offer counts as
        // expired.
        long offerOngoingInMinutes =  (now - mPersistantStorage.getDiscountStartedTime()) / (60 * 1000);
        // An expireTime of 0 marks the offer as expired whenever the elapsed minutes are zero or
        // more.
        boolean isOfferExpired = (expireTime - offerOngoingInMinutes <= 0);

        // All three must hold: a discount was fired, its stored type is "FC", and the expiry
        // window has not passed.
        return (mPersistantStorage.isAppDiscountFired() &&
                mPersistantStorage.getAppDiscountType().equals("FC")
                && !isOfferExpired);

    }

    // Checks if the Bundle Conversions promotion is active
    public boolean isBEPromoActive(){
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        long expireTime;

        // Mirrors isFCPromoActive but reads the be_ keys. Both checks share the same discount
        // start time from storage.
        if (mFirebaseRemoteConfig.getString("be_promotion_condition").equals("a")) {
            expireTime = mFirebaseRemoteConfig.getLong("be_promotion_a_expire_time");
        } else {
            expireTime = mFirebaseRemoteConfig.getLong("be_promotion_b_expire_time");
        }

        long now = System.currentTimeMillis();
        long offerOngoingInMinutes =  (now - mPersistantStorage.getDiscountStartedTime()) / (60 * 1000);
        boolean isOfferExpired = (expireTime - offerOngoingInMinutes <= 0);

        // Only a discount of type "BE" counts here, so at most one of the two promos can be active
        // at a time.
        return (mPersistantStorage.isAppDiscountFired() &&
                mPersistantStorage.getAppDiscountType().equals("BE")
                && !isOfferExpired);

    }
}
