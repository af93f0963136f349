package com.obnobex.wific.billing;

/**
 * The outcome of an in-app billing operation: the billing service's response code (0 is success,
 * 1 to 8 are the service's codes, negative ones are the helper's own errors) and a message.
 */
public class IabResult {
    private final int    mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
