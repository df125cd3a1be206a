package com.cyvetix.exceltopdf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Sells the two purchases, fast conversions and the all-conversions pack, and shows which of them
 * are bought.
 */
public class PurchasesActivity extends AppCompatActivity {

    private static final String TAG = "ConversionApp";
    private static final int REQUEST_PURCHASE = 202;

    private PersistantStorage mPersistantStorage;
    private IabHelper mHelper;
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
    private ArrayList<String> mAdditionalSkuList;
    // The store answers "already owned" without a Purchase, so the SKU asked for is kept here.
    private String mPurchaseSku;

    private TextView mFastConversionsPrice;
    private TextView mFastConversionsState;
    private TextView mAllConversionsPrice;
    private TextView mAllConversionsState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mFastConversionsPrice = (TextView) findViewById(R.id.fast_conversions_price);
        mFastConversionsState = (TextView) findViewById(R.id.fast_conversions_state);
        mAllConversionsPrice = (TextView) findViewById(R.id.all_conversions_price);
        mAllConversionsState = (TextView) findViewById(R.id.all_conversions_state);

        findViewById(R.id.fast_conversions_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("com.cyvetix.exceltopdf.lifetime");
            }
        });
        findViewById(R.id.all_conversions_purchase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase("com.cyvetix.exceltopdf.businessextension");
            }
        });

        mPersistantStorage = new PersistantStorage(this);

        mHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        mAdditionalSkuList = new ArrayList<>();
        mAdditionalSkuList.add("com.cyvetix.exceltopdf.lifetime");
        mAdditionalSkuList.add("com.cyvetix.exceltopdf.businessextension");
        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };
        mHelper.startSetup(mOnIabSetupFinishedListener);

        updateUI();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Same answer handling as AcceptFileActivity: the prices, then the flags the store holds.
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (inventory != null) {
                // A SKU without details leaves both prices unknown.
                try {
                    ConversionDataCenter.get(PurchasesActivity.this).setFastConversionPrice(inventory.getSkuDetails("com.cyvetix.exceltopdf.lifetime").getPrice());
                    ConversionDataCenter.get(PurchasesActivity.this).setAllConversionsPrice(inventory.getSkuDetails("com.cyvetix.exceltopdf.businessextension").getPrice());
                } catch (Exception ignored) {
                }
            }
            if (result.isFailure()) {
                Toast.makeText(PurchasesActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
            } else {
                mPersistantStorage.storeFastConversionsPurchase(inventory.hasPurchase("com.cyvetix.exceltopdf.lifetime")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.lifetime_a")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.lifetime_b"));
                mPersistantStorage.storeAllConversionsPurchase(inventory.hasPurchase("com.cyvetix.exceltopdf.businessextension")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.businessextension_a")
                        || inventory.hasPurchase("com.cyvetix.exceltopdf.businessextension_b"));
            }
            updateUI();
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Response 7: the store already holds the item for this account, so it counts as bought.
            if (result.isSuccess() || result.getResponse() == 7) {
                if (mPurchaseSku.equals("com.cyvetix.exceltopdf.lifetime")) {
                    mPersistantStorage.storeFastConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeAllConversionsPurchase(true);
                }
                Toast.makeText(PurchasesActivity.this, Utils.getPurchaseToastTextFromSKU(mPurchaseSku, PurchasesActivity.this), Toast.LENGTH_LONG).show();
                updateUI();
            } else {
                Toast.makeText(PurchasesActivity.this, getString(R.string.purchase_failed), Toast.LENGTH_LONG).show();
            }
        }
    };

    private void purchase(String sku) {
        try {
            if (mHelper.mSetupDone) {
                mPurchaseSku = sku;
                mHelper.launchPurchaseFlow(this, sku, REQUEST_PURCHASE, mPurchaseFinishedListener, null);
            } else {
                mHelper.startSetup(mOnIabSetupFinishedListener);
                Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    private void updateUI() {
        mFastConversionsPrice.setText(ConversionDataCenter.get(this).getFastConversionPrice());
        mAllConversionsPrice.setText(ConversionDataCenter.get(this).getAllConversionsPrice());
        mFastConversionsState.setText(mPersistantStorage.areFastConversionsPurchased()
                ? R.string.unlocked_conversion : R.string.locked_conversion);
        mAllConversionsState.setText(mPersistantStorage.areAllConversionsPurchased()
                ? R.string.unlocked_conversion : R.string.locked_conversion);
    }
}
