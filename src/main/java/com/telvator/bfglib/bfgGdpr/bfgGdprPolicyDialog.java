package com.telvator.bfglib.bfgGdpr;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgScrollView;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.util.HashMap;

/**
 * This class handles showing the content of a GDPR dialog.  It provides content for the dialog
 * provided in the {@link bfgGdprConfig.bfgGdprPolicyConfig} passed to it in the argument bundle.
 */
public class bfgGdprPolicyDialog extends bfgGdprBaseDialog implements View.OnClickListener,
                                    CompoundButton.OnCheckedChangeListener, View.OnLayoutChangeListener
{
    private static final String TAG = bfgGdprPolicyDialog.class.getSimpleName();

    /** Posted via {@link NSNotificationCenter} when the policy dialog is shown. */
    public static final String POLICY_SHOWN_NOTIFICATION = "gdpr_policy_shown";

    /**
     * Posted via {@link NSNotificationCenter} when the user selected "accept".  Includes the policy
     * id in the notification userInfo Bundle in the {@link #NOTIFICATION_POLICY_ID_ARG} value,
     * and the policy's controls, if any, in the {@link #NOTIFICATION_CONTROLS_ARG} value.
     *
     * @see #POLICY_DECLINED_NOTIFICATION
     */
    public static final String POLICY_ACCEPTED_NOTIFICATION = "gdpr_policy_accepted";

    /**
     * Posted via {@link NSNotificationCenter} when the user selected "decline".  Includes the policy
     * id in the {@link #NOTIFICATION_POLICY_ID_ARG} value and the policy's controls in the
     * {@link #NOTIFICATION_CONTROLS_ARG} value.
     *
     * @see #POLICY_ACCEPTED_NOTIFICATION
     */
    public static final String POLICY_DECLINED_NOTIFICATION = "gdpr_policy_declined";

    /** key for unique policy ID in notification userInfo argument */
    static final String NOTIFICATION_POLICY_ID_ARG = "policy_id";

    /**
     * key for the policy's controls in notification userInfo argument
     *
     * @see #POLICY_ACCEPTED_NOTIFICATION
     */
    static final String NOTIFICATION_CONTROLS_ARG = "controls";

    /** key for the displayed dialog number for this policy in the UI view */
    static final String DIALOG_NUM_ARG = "dialog_num";

    /** key for the {@link com.telvator.bfglib.bfgGdpr.bfgGdprConfig.bfgGdprPolicyConfig} */
    static final String DIALOG_CONFIG_ARG = "config";

    private static final float ENABLED_BUTTON_ALPHA = 1.0f;
    private static final float DISABLED_BUTTON_ALPHA = 0.4f;

    private static final int sInstructionsErrorTextColor = Color.WHITE;
    private static final int sInstructionsNormalBackgroundColor = Color.rgb(0xf5, 0xf5, 0xf5);
    private static final int sInstructionsNormalTextColor = Color.rgb(0x2a, 0x2a, 0x2a);
    private static final int sInstructionsErrorBackgroundColor = Color.rgb(0xd0, 0x00, 0x1b);
    /**
     * This lock and the last consented policy id are static, so they are shared by every instance
     * of this dialog. A second policy dialog therefore sees the id recorded by the first.
     */
    private static final Object sPolicyClickInputLock = new Object();
    /**
     * This holds the id of the policy whose accept or decline was last taken. It is reset to null
     * whenever a click is rejected, so the user can try again after completing the dialog.
     */
    private static String sLastConsentedPolicyId;

    private String mDialogNumber;
    private bfgGdprConfig.bfgGdprPolicyConfig mDialogConfig;

    private int mUnselectedCheckboxCount;

    /** maps the control tag (numerical control index) to its checked state */
    private HashMap<Integer, Boolean> mCheckedCheckboxes = new HashMap<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        Bundle arguments = getArguments();
        mDialogNumber = arguments.getString(DIALOG_NUM_ARG);
        mDialogConfig = (bfgGdprConfig.bfgGdprPolicyConfig) arguments.getSerializable(DIALOG_CONFIG_ARG);

        // inflate without a parent and set the layout params manually
        View dialog = inflater.inflate(R.layout.gdpr_dialog, null);

        Point layoutSize = getLayoutSize(
            460,
            290,
            300,
            450
        );
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(layoutSize.x, layoutSize.y);
        dialog.setLayoutParams(layoutParams);

        // center the dialog on the screen
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // This uses integer centering. For example, a width of 1080 and a layout width of 460 give
        // x = 310. A layout larger than the screen gives a negative offset.
        dialog.setX((dm.widthPixels - layoutSize.x) / 2);
        dialog.setY((dm.heightPixels - layoutSize.y) / 2);

        if (savedInstanceState != null)
        {
            // The map is restored here, before decorateView. That way checkboxes are created
            // already checked, and the unselected count is reduced for them.
            mCheckedCheckboxes = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("checked_checkboxes");
        }
        decorateView(dialog, inflater);


        // The policy id is passed as the notification object here, not inside a Bundle as it is
        // for accept and decline.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_SHOWN_NOTIFICATION, mDialogConfig.id), 0L);

        return dialog;
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("checked_checkboxes", mCheckedCheckboxes);
        // The key name is historical wording for the scrolled-to-bottom flag, not for a button
        // state.
        outState.putBoolean("is_button_enabled", mHasScrolledToBottom);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // restore the state from the saved instance
        if (savedInstanceState != null)
        {
            // State is read again here, after the view exists, so checkbox and button views can be
            // updated directly.
            mCheckedCheckboxes = (HashMap<Integer, Boolean>) savedInstanceState.getSerializable("checked_checkboxes");
            setCheckboxStates();

            mHasScrolledToBottom = savedInstanceState.getBoolean("is_button_enabled", false);
            setButtonStates();
        }
    }

    private void setCheckboxStates()
    {
        // An empty map means nothing was checked, so there is no view work to do.
        if (mCheckedCheckboxes.size() == 0)
            return;

        View root = getView();
        ViewGroup checkboxContainer = (ViewGroup) root.findViewById(R.id.gdpr_content);
        int checkboxCount = checkboxContainer.getChildCount();

        for (int i = 0; i < checkboxCount; ++i)
        {
            // decorateView adds the checkboxes to the content after the message. Each one's tag,
            // its opt-in index, is its key in the map.
            View child = checkboxContainer.getChildAt(i);
            // unchecked boxes have no entry in the map
            if (child instanceof CheckBox && Boolean.TRUE.equals(mCheckedCheckboxes.get(child.getTag())))
            {
                // This only ever checks a box. Setting an already checked box does not fire the
                // change listener.
                ((CheckBox) child).setChecked(true);
            }
        }
    }

    private void setButtonStates()
    {
        View root = getView();
        Button acceptButton = (Button) root.findViewById(R.id.gdpr_accept_button);
        Button declineButton = (Button) root.findViewById(R.id.gdpr_decline_button);

        // Accept needs both a full scroll and every checkbox checked, while decline needs only the
        // scroll. Alpha is purely visual: buttons still receive clicks, and onClick repeats these
        // same checks.
        if (mHasScrolledToBottom)
        {
            if (mUnselectedCheckboxCount == 0)
            {
                // When accept becomes possible, any error highlighting on the instructions is
                // cleared.
                setInstructionalTextHighlighting(false);
                acceptButton.setAlpha(ENABLED_BUTTON_ALPHA);
            }
            else
            {
                acceptButton.setAlpha(DISABLED_BUTTON_ALPHA);
            }
            declineButton.setAlpha(ENABLED_BUTTON_ALPHA);
        }
        else
        {
            acceptButton.setAlpha(DISABLED_BUTTON_ALPHA);
            declineButton.setAlpha(DISABLED_BUTTON_ALPHA);
        }

    }

    private void decorateView(@NonNull View dialog, @NonNull LayoutInflater inflater)
    {
        // set title text
        TextView titleView = (TextView) dialog.findViewById(R.id.gdpr_title);
        titleView.setText(mDialogConfig.title);

        TextView messageView = (TextView) dialog.findViewById(R.id.gdpr_message);
        messageView.setText(mDialogConfig.spannedPolicyText);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());      // allow link clicking

        // configure accept button
        Button acceptButton = (Button) dialog.findViewById(R.id.gdpr_accept_button);
        acceptButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(getContext()));
        // Clearing the transformation method shows the configured text exactly as given, without
        // the button's default capitalisation.
        acceptButton.setTransformationMethod(null);
        acceptButton.setText(mDialogConfig.acceptButtonText);
        acceptButton.setOnClickListener(this);

        // configure decline button, if allowed
        Button declineButton = (Button) dialog.findViewById(R.id.gdpr_decline_button);
        // For a policy that is not optional, the decline button is hidden and never gets a click
        // listener, so no decline notification can come from it.
        if (mDialogConfig.config.optional)
        {
            declineButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(getContext()));
            declineButton.setTransformationMethod(null);
            declineButton.setText(mDialogConfig.declineButtonText);
            declineButton.setOnClickListener(this);
        }
        else
        {
            declineButton.setVisibility(View.GONE);
        }

        // set invalid dialog input prompt text
        TextView instructionsView = (TextView) dialog.findViewById(R.id.gdpr_instructions);
        if (mDialogConfig.instructionText != null)
        {
            instructionsView.setText(mDialogConfig.instructionText);
        }
        else
        {
            // With no instruction text the view is gone, and setInstructionalTextHighlighting then
            // does nothing.
            instructionsView.setVisibility(View.GONE);
        }

        // add optional input checks (checkboxes)
        LinearLayout content = (LinearLayout) dialog.findViewById(R.id.gdpr_content);
        int currentOptionalControlIndex = 0;
        // This counts opt-ins that are not yet checked. Accept is allowed only when it reaches 0,
        // and an empty opt-in list allows accept at once.
        mUnselectedCheckboxCount = mDialogConfig.optInText.size();
        // assign tags to create a record of the optional controls
        for (String checkboxLabel : mDialogConfig.optInText)
        {
            CheckBox checkbox = (CheckBox)inflater.inflate(R.layout.gdpr_checkbox, null);
            // The tag is the opt-in's index in optInText. It is used as the key in
            // mCheckedCheckboxes.
            checkbox.setTag(currentOptionalControlIndex);
            // The single-argument setTextAppearance exists only from API 23. Older versions need
            // the Context overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                checkbox.setTextAppearance(R.style.Gdpr_Light_CompoundButton_CheckBox);
            }
            else
            {
                checkbox.setTextAppearance(getContext(), R.style.Gdpr_Light_CompoundButton_CheckBox);
            }
            checkbox.setText(checkboxLabel);

            // check if user already checked
            if (mCheckedCheckboxes.get(currentOptionalControlIndex) != null)
            {
                checkbox.setChecked(true);
                mUnselectedCheckboxCount -= 1;
            }
            content.addView(checkbox);
            // The listener is attached only after the initial setChecked. This keeps restored
            // boxes from triggering onCheckedChanged and being subtracted from the count a second
            // time.
            checkbox.setOnCheckedChangeListener(this);

            ++currentOptionalControlIndex;
        }


        bfgScrollView scrollView = (bfgScrollView) dialog.findViewById(R.id.gdpr_scroll_view);
        scrollView.addOnLayoutChangeListener(this);

        TextView dialogNumberView = (TextView) dialog.findViewById(R.id.gdpr_dialog_number);
        if (mDialogNumber != null)
        {
            dialogNumberView.setText(mDialogNumber);
        }
        else
        {
            // Without a dialog number the label is removed rather than shown empty.
            dialogNumberView.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the scroll view has been resized, including on initial layout.  We'll disable
     * the accept button (and the decline button if it's showing) until the user scrolls the view
     * to the bottom.  If no scrolling is allowed, no need to disable buttons.
     *
     * @param v          the view being laid out
     * @param left       the new left position
     * @param top        the new top position
     * @param right      the new right position
     * @param bottom     the new bottom position
     * @param leftWas    the left position previously set
     * @param topWas     the top position previously set
     * @param rightWas   the right position previously set
     * @param bottomWas  the bottom position previously set
     */
    @Override
    public void onLayoutChange(@NonNull final View v, int left, int top, int right, int bottom,
                               int leftWas, int topWas, int rightWas, int bottomWas)
    {
        final bfgScrollView scrollView = (bfgScrollView) v;
        // Layout changes can repeat, and each one adds another scroll listener while the end has
        // not yet been reached. Reaching the end with isTop false unlocks the buttons.
        if (scrollView.canScroll() && !mHasScrolledToBottom)
        {
            // need to read the whole policy
            mHasScrolledToBottom = false;
            scrollView.addScrollCompleteListener(new bfgScrollView.bfgScrollToEndListener() {
                @Override
                public void onScrolledToEnd(bfgScrollView scrollView, boolean isTop)
                {
                    if (!isTop)
                    {
                        mHasScrolledToBottom = true;
                        setButtonStates();
                    }
                }
            });
        }
        else
        {
            // If the content cannot scroll, the whole policy is already visible, so it counts as
            // read.
            mHasScrolledToBottom = true;
        }
        setButtonStates();
    }

    private boolean mHasScrolledToBottom;

    /**
     * Record which checkboxes/switches are checked (tag contains the optional control index)
     *
     * Enable the accept button if there are no more unchecked checkboxes (if there are any)
     *
     * @param optionalCheckbox the associated optional CompoundButton control
     * @param isInputEnabled the switch state for the control
     */
    @Override
    public void onCheckedChanged(@NonNull CompoundButton optionalCheckbox, boolean isInputEnabled)
    {
        if (isInputEnabled)
        {
            // Each toggle adjusts the count by one and keeps the map in step. The map key is the
            // index stored as the checkbox tag.
            mUnselectedCheckboxCount -= 1;
            mCheckedCheckboxes.put((Integer) optionalCheckbox.getTag(), true);
        }
        else
        {
            mUnselectedCheckboxCount += 1;
            mCheckedCheckboxes.remove((Integer) optionalCheckbox.getTag());
        }

        setButtonStates();
    }

    @Override
    public void onClick(@NonNull View buttonView)
    {
        // notify listener of response
        synchronized (sPolicyClickInputLock)
        {
            // ensure that if the user clicks repeatedly, we don't fire two notifications for the
            // same policy ID (1 for accept, 1 for decline).  Only the first accepted input is sent;
            // any later input for the same policy is discarded.
            String policyId = mDialogConfig.id;
            // The check runs only when both ids are non-empty. A null or empty policy id is never
            // treated as a duplicate, so every click on such a policy is handled. Ids are compared
            // ignoring case.
            if (!TextUtils.isEmpty(sLastConsentedPolicyId) &&
                    !TextUtils.isEmpty(policyId) &&
                    (sLastConsentedPolicyId.equalsIgnoreCase(policyId)))
            {
                bfgLog.debug(TAG, "An input event has already been received for this policy. Discarding duplicate/lagging event.");
                return;
            }
            else
            {
                // The id is recorded before the button is checked. Any path that does not post a
                // notification must set it back to null, or every later click for this policy is
                // discarded.
                sLastConsentedPolicyId = policyId;
            }

            try
            {
                if (buttonView.getId() == R.id.gdpr_accept_button)
                {
                    bfgLog.debug(TAG, "Accept button clicked");

                    // don't allow accepting unless the end has been reached and all checkboxes are selected
                    if (mHasScrolledToBottom && (mUnselectedCheckboxCount == 0))
                    {
                        // Checkbox state is dropped once consent is sent. A dialog recreated
                        // afterwards would start with every box unchecked.
                        mCheckedCheckboxes.clear();

                        // build notification args
                        Bundle notificationData = new Bundle();
                        notificationData.putString(NOTIFICATION_POLICY_ID_ARG, policyId);

                        // Controls are added only when non-null. The decline path below always
                        // stores the key, even when its value is null.
                        if (mDialogConfig.controls != null)
                        {
                            // include the policy's controls
                            notificationData.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
                        }
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_ACCEPTED_NOTIFICATION, notificationData), 0L);
                    }
                    else
                    {
                        // notify the user that there's still pending action before they can accept
                        sLastConsentedPolicyId = null;
                        // The click was rejected, so the id was cleared above. Flagging the
                        // instructions shows the user what is still missing.
                        setInstructionalTextHighlighting(true);
                    }
                }
                else
                {
                    bfgLog.debug(TAG, "Decline button clicked");

                    // the policy has to be scrolled to the end before declining
                    if (mHasScrolledToBottom)
                    {
                        Bundle notificationData = new Bundle();
                        notificationData.putString(NOTIFICATION_POLICY_ID_ARG, policyId);
                        // This stores the controls even when they are null, unlike the accept
                        // path.
                        notificationData.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(POLICY_DECLINED_NOTIFICATION, notificationData), 0L);
                    }
                    else
                    {
                        sLastConsentedPolicyId = null;
                        setInstructionalTextHighlighting(true);
                    }
                }
            }
            catch (ClassCastException e)
            {
                // This catch clears the recorded id, so a failed click does not block later input
                // for the policy.
                bfgLog.e(TAG, "Unable to handle GDPR button click - context is not an activity");
                sLastConsentedPolicyId = null;
            }
        }
    }

    private void setInstructionalTextHighlighting(boolean shouldHighlight)
    {
        View root = getView();
        TextView instructions = (TextView) root.findViewById(R.id.gdpr_instructions);
        // Colours change only while the instructions are visible.
        if (instructions.getVisibility() == View.VISIBLE)
        {
            if (shouldHighlight)
            {
                instructions.setBackgroundColor(sInstructionsErrorBackgroundColor);
                instructions.setTextColor(sInstructionsErrorTextColor);
            }
            else
            {
                instructions.setBackgroundColor(sInstructionsNormalBackgroundColor);
                instructions.setTextColor(sInstructionsNormalTextColor);
            }
        }
    }
}
