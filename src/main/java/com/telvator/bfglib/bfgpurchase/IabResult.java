package com.telvator.bfglib.bfgpurchase;

/**
 * The outcome of a billing operation: a store response code (0 is success) or one of the
 * helper's own negative codes, with a message for the log.
 */
public class IabResult
{
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message)
    {
        mResponse = response;
        // A null, empty or whitespace-only message is replaced by the response code's description
        // alone, so getMessage never returns an empty string.
        if (message == null || message.trim().length() == 0)
        {
            mMessage = IabHelper.getResponseDesc(response);
        }
        else
        {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse()
    {
        return mResponse;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public boolean isSuccess()
    {
        // Only the OK code counts as success; store errors and the helper's negative codes are all
        // failures.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    @Override
    public String toString()
    {
        return "IabResult: " + mMessage;
    }
}
