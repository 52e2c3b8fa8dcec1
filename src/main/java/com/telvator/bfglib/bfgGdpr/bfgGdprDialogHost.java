package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.view.View;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Vector;

/**
 * The activity bfgGdprManager starts to show the policies. It shows a progress indicator until
 * the policies arrive, from the "gdpr_show_policies" setting or the notification of that name,
 * then one bfgGdprPolicyDialog at a time. Each accept or decline moves on to the next policy;
 * after the last one it posts "gdpr_policies_completed". It finishes on "gdpr_finish_dialog".
 * <p>
 * Back is ignored: the flow ends only by answering the policies or by the manager closing it.
 * </p>
 */
public class bfgGdprDialogHost extends bfgActivity
{
    /**
     * Notifications are observed before the setting checks below, so a finish or policies posted
     * after those checks still reach this activity.
     */
    private static final String TAG = bfgGdprDialogHost.class.getSimpleName();

    private static final String STATE_POLICIES = "gdpr_host_policies";
    private static final String STATE_POLICY_INDEX = "gdpr_host_policy_index";

    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mPolicies;
    private int mPolicyIndex = -1;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gdpr_dialog_host);

        NSNotificationCenter.defaultCenter().addObserver(this, "on_finish_dialog", "gdpr_finish_dialog", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_show_policies", "gdpr_show_policies", null);
        // Accept and decline are handled alike here: both move on to the next policy.
        NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_answered", bfgGdprPolicyDialog.POLICY_ACCEPTED_NOTIFICATION, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "on_policy_answered", bfgGdprPolicyDialog.POLICY_DECLINED_NOTIFICATION, null);

        // The manager may have closed the flow before this activity could observe it
        if (bfgSettings.getBoolean("gdpr_finish_dialog", false))
        {
            finish();
            return;
        }

        if (savedInstanceState != null)
        {
            // Recreated (rotation): the fragment manager restores the policy being shown
            mPolicies = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) savedInstanceState.getSerializable(STATE_POLICIES);
            // -1 means no policy has been shown yet, so the progress indicator stays until the
            // policies arrive.
            mPolicyIndex = savedInstanceState.getInt(STATE_POLICY_INDEX, -1);
            if (mPolicyIndex >= 0)
            {
                findViewById(R.id.gdpr_host_progress).setVisibility(View.GONE);
            }
        }
        else
        {
            // Policies posted before this activity observed the notification wait in this setting.
            Object policies = bfgSettings.get("gdpr_show_policies");
            if (policies instanceof Vector)
            {
                showPolicies((Vector<bfgGdprConfig.bfgGdprPolicyConfig>) policies);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // mPolicies is null when no policies have arrived yet; onCreate then restores null and
        // keeps waiting.
        outState.putSerializable(STATE_POLICIES, mPolicies);
        outState.putInt(STATE_POLICY_INDEX, mPolicyIndex);
    }

    @Override
    protected void onDestroy()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        // Tells the manager whether the activity is only being recreated for a configuration
        // change.
        bfgGdprManager.onDialogHostDestroyed(isChangingConfigurations());
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        bfgLog.debug(TAG, "Ignoring back while the policies are showing");
    }

    public void on_finish_dialog(NSNotification notification)
    {
        finish();
    }

    @SuppressWarnings("unchecked")
    public void on_show_policies(NSNotification notification)
    {
        Bundle bundle = (Bundle) notification.getObject();
        showPolicies((Vector<bfgGdprConfig.bfgGdprPolicyConfig>) bundle.getSerializable("gdpr_dialog_configs"));
    }

    public void on_policy_answered(NSNotification notification)
    {
        showNextPolicy();
    }

    /**
     * Shows the policies from the first one. The setting they came through is cleared, so a
     * later start of this activity does not show them again.
     */
    private void showPolicies(Vector<bfgGdprConfig.bfgGdprPolicyConfig> policies)
    {
        bfgSettings.set("gdpr_show_policies", null);
        mPolicies = policies;
        mPolicyIndex = -1;
        showNextPolicy();
    }

    private void showNextPolicy()
    {
        // The index is -1 before the first call, so the first call shows policy 0. A null or empty
        // list posts completion at once.
        ++mPolicyIndex;
        if (mPolicies == null || mPolicyIndex >= mPolicies.size())
        {
            bfgLog.debug(TAG, "All policies answered");
            // The activity stays open after this; it closes only on "gdpr_finish_dialog".
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_policies_completed", null), 0);
            return;
        }

        Bundle arguments = new Bundle();
        // The "n/m" label is shown only when there is more than one policy
        arguments.putString(bfgGdprPolicyDialog.DIALOG_NUM_ARG, mPolicies.size() > 1 ? (mPolicyIndex + 1) + "/" + mPolicies.size() : null);
        arguments.putSerializable(bfgGdprPolicyDialog.DIALOG_CONFIG_ARG, mPolicies.get(mPolicyIndex));
        bfgGdprPolicyDialog dialog = new bfgGdprPolicyDialog();
        dialog.setArguments(arguments);

        findViewById(R.id.gdpr_host_progress).setVisibility(View.GONE);
        // The policies can arrive while this activity is in the background, after its state was
        // saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.gdpr_host_container, dialog).commitAllowingStateLoss();
    }
}
