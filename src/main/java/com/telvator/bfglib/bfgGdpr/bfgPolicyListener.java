package com.telvator.bfglib.bfgGdpr;

/**
 * Told when the policy (consent) flow starts and ends. Add one through
 * bfgManager.addPolicyListener; both calls arrive on the UI thread.
 */
public interface bfgPolicyListener
{
    /**
     * Policies are about to be shown, or are showing, and the player's consent is required.
     */
    void willShowPolicies();

    /**
     * The policy flow has ended: every policy was answered, none needed showing, or the flow
     * ended on an error.
     */
    void onPoliciesCompleted();
}
