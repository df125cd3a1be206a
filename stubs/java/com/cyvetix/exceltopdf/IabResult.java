// Stand-in for IabResult of the Play in-app billing helper classes (kept in the app's package):
// the store's response code, 0 meaning success.
package com.cyvetix.exceltopdf;

public class IabResult {
    private final int mResponse;

    IabResult(int response) {
        mResponse = response;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
