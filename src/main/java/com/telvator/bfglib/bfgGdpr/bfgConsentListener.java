package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;

/**
 * This is an interface that returns the result of a GDPR policy dialog to the caller
 */
public interface bfgConsentListener
{
    /**
     * languageCode is the language of the policy that was shown.
     */
    void onPolicyAccepted(@NonNull String languageCode);
    void onPolicyDeclined(@NonNull String languageCode);
}
