/*
 * Provides the base for modal email and password scenes. It loads a shared window frame from
 * ModalWindowWidget.xml and .css, fills its "content-view" with the subclass's own XML and CSS,
 * then wires the optional email and password fields to watchers and focus listeners that swap
 * border images and clear error flags. Error flags and the progress dialog are static, so they
 * outlive any one scene, and open alert dialogs are recorded so onViewAdded can rebuild them after
 * the view is re-added. Scene results go to a one-shot BigFishSceneCompleteListener that can be
 * handed on to a following scene, and onThirdPartyWidgetClicked runs plugin logins, reporting
 * no-network and thrown failures to the caller's listener as a RaveException.
 */
package co.midalor.bigfishscenepack.ui.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishSceneCompleteListener;
import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishScenePackUtils;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveForgotPasswordScene;
import co.midalor.bigfishscenepack.ui.scene.impl.dialog.BigFishProgressDialog;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.ui.RaveProgressDisplay;
import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.impl.AbsPWidgetBuilder;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgreporting.bfgAuthFlowReporting;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgutils.HtmlTextView;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the content XML and CSS names and onSceneViewCreated. Every element looked up
 * by XML id here is optional: lookups that return null leave the matching feature switched off,
 * apart from the focus taps registered in addOnClickListeners.
 */
public abstract class ModalWindowScene extends RaveSceneContext {
    private static final String TAG = ModalWindowScene.class.getSimpleName();

    /**
     * One progress dialog shared by all scenes. It is created, reused and cleared inside runnables
     * posted to the UI thread by the custom progress display, and cleared again by the dialog's
     * own completion listener.
     */
    private static BigFishProgressDialog sDialog;

    /**
     * Held while posting progress-dialog work to the UI thread and while the dialog's completion
     * listener resets state; the posted runnables themselves run later on the UI thread.
     */
    private static final Object _mutex = new Object();

    /**
     * While true, the custom progress display ignores dismiss(), so a dialog started with
     * showRaveProgressDialog stays up until dismissRaveProgressDialog, an alert being closed, or
     * the progress dialog completing resets the flag.
     */
    private static boolean sSceneIsBusy = false;
    protected static final long BFG_DELAYED_APP_FOREGROUND_OFFSET = 1000L;
    protected static final long BFG_PROGRESS_DIALOG_LOCK_TIMEOUT = 4000L;
    /**
     * Used as the fallback message in showOkCancelDialog and passed through getLocalizedString, so
     * it acts as a lookup key as well as display text.
     */
    protected static final String BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY = "Unknown error occured. Please contact developers.";
    /**
     * Serves as both the log line and the RaveException message when a login attempt throws an
     * exception with an empty message.
     */
    protected static final String BFG_GENERIC_AUTH_EXCEPTION_MESSAGE = "An Unexpected error occurred while authenticating user";

    /**
     * Action names registered with addOnTapListener for the clear buttons.
     */
    private static final String ACTION_CLEAR_PASSWORD_TEXT = "clearPasswordText";
    private static final String ACTION_CLEAR_EMAIL_TEXT = "clearEmailText";

    /**
     * Field selectors for updateTextBoxState; any other value matches neither case and changes
     * nothing.
     */
    protected static final int BFG_EMAIL_TEXT_FIELD = 0;
    protected static final int BFG_PASSWORD_TEXT_FIELD = 1;
    /**
     * Border states for updateTextBoxState; a value other than ACTIVE or ERROR falls through to
     * the inactive image.
     */
    protected static final int BFG_EDIT_BOX_INACTIVE = 0;
    protected static final int BFG_EDIT_BOX_ACTIVE = 1;
    protected static final int BFG_EDIT_BOX_ERROR = 2;
    // Set when the email field has a validation error
    protected static boolean sHasPrimaryEmailError = false;
    // Set when the account validity check fails for sign up (email already exists)
    protected static boolean sHasSecondaryEmailError = false;
    /**
     * Static like the email flags, so initializeViews in a rebuilt scene shows the same password
     * error again. Typing in either field, focusing the email field without an email error, or
     * resetErrorFlags clears it.
     */
    protected static boolean sHasPrimaryPasswordError = false;
    /**
     * Shared by all scenes; clearPassword sets it to the empty string whenever a scene completes.
     */
    protected static String sCachedPassword;
    /**
     * Static, so one reporting object serves every scene; getAuthFlowReporting creates it on first
     * use if nothing was set.
     */
    private static bfgAuthFlowReporting mAuthFlowReporting;
    /**
     * Alert dialogs opened by showOkCancelDialog and not yet closed through a button or cancel.
     * Null until the first dialog is shown.
     */
    private ArrayList<DialogMeta> mDialogMetas;
    /**
     * One-shot: raiseSceneCompleteEvent sets it to null after a successful call, and the scene
     * listener clears it after reporting.
     */
    private BigFishSceneCompleteListener mCompletionListener;
    /**
     * Set in show() and read in onDestroy to pair the showing-modal flag on and off.
     */
    private boolean mIsRootScene;

    /**
     * Stored by saveRaveInstanceState and returned by the two getters; this class never reads them
     * itself.
     */
    private RaveException mExceptionSavedInstance;
    private String mPluginKeyNameSavedInstance;

    /**
     * Adapts Android dialog callbacks to a DismissHandler. A button click reports canceled only
     * for the negative button, while cancel (for example the back key) always reports canceled.
     * The handler runs before the removal runnable, and either may be null.
     */
    public static class DismissHandlerWrapper implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
        private final BigFishDialogScene.DismissHandler mDismissHandler;
        private final Runnable mRemoval;

        public DismissHandlerWrapper(BigFishDialogScene.DismissHandler dismissHandler, Runnable removal) {
            mDismissHandler = dismissHandler;
            mRemoval = removal;
        }

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Example: tapping the positive "Ok" button gives which == BUTTON_POSITIVE, so
            // canceled is false.
            final boolean canceled = which == DialogInterface.BUTTON_NEGATIVE;
            if (mDismissHandler != null) {
                mDismissHandler.onDismiss(canceled);
            }
            if (mRemoval != null) {
                mRemoval.run();
            }
        }

        @Override
        public void onCancel(final DialogInterface dialog) {
            if (mDismissHandler != null) {
                mDismissHandler.onDismiss(true);
            }
            if (mRemoval != null) {
                mRemoval.run();
            }
        }
    }

    /**
     * Keeps the arguments of a shown dialog so onViewAdded can rebuild it with the same handler,
     * button texts and messages. The stored message array is the one the caller passed, before the
     * empty-message fallback.
     */
    private static class DialogMeta {
        private AlertDialog mAlertDialog;
        private final BigFishDialogScene.DismissHandler mDismissHandler;
        private final CharSequence mOkText;
        private final CharSequence mCancelText;
        private final CharSequence[] mMsg;

        private DialogMeta(BigFishDialogScene.DismissHandler dismissHandler,
                           CharSequence okText,
                           CharSequence cancelText,
                           CharSequence... msg) {
            mDismissHandler = dismissHandler;
            mOkText = okText;
            mCancelText = cancelText;
            mMsg = msg;
        }

        public AlertDialog getAlertDialog() {
            return mAlertDialog;
        }

        /**
         * Set right after the dialog is shown; until then getAlertDialog returns null.
         */
        public void setAlertDialog(final AlertDialog alertDialog) {
            mAlertDialog = alertDialog;
        }
    }

    /**
     * Centered, wrap-content layout parameters for the progress dialog's view; the context
     * argument is not read.
     */
    private static FrameLayout.LayoutParams createWindowManagerLayoutParams(Context context) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        return params;
    }

    protected View mInvalidEmailErrorDialog;
    // Indicates an account validity error (sign up)
    protected View mAccountValidityErrorDialog;
    protected View mInvalidPasswordErrorDialog;

    protected EditText mEmailTextField;
    protected EditText mPasswordTextField;

    protected Button mClearEmailEntry;
    protected Button mClearPasswordEntry;

    /**
     * Construction order matters: the custom progress display is installed first, then
     * dismissRaveProgressDialog clears the static busy flag before asking for a dismiss, so a flag
     * left by an earlier scene does not block it. Tap listeners are registered before any view
     * exists; their handlers read the view fields only when tapped.
     */
    public ModalWindowScene(final Activity activity) {
        super(activity);
        mActivity = activity;

        setupCustomProgressDisplay();
        dismissRaveProgressDialog();

        addOnClickListeners();

        if (!BigFishScenePack.isScenePackInitialized()) {
            RaveLog.e("Rave", "Unable to show scene.  Make sure the scene pack is initialized" +
                    " using an initialize method in BigFishScenePack instead of calling an initialize" +
                    " method in MidaLor directly.");
        }

        bfgRave.finalizeGoogleLoginStatus();
    }

    /**
     * True when no non-dialog scene view was on top at the moment show() ran.
     */
    public boolean isRootScene() {
        return mIsRootScene;
    }

    /**
     * Error flags are static, so they are reset before going back; otherwise the next
     * initializeViews in any scene would show these errors again.
     */
    protected OnClickListener getBackButtonListener() {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                resetErrorFlags();
                onBackPressed();
            }
        };
    }

    /**
     * Assigned in the constructor and replaced by setContext whenever the new context is an
     * Activity.
     */
    private Activity mActivity;
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * A non-Activity context leaves the previous Activity in place, so getActivity keeps returning
     * a usable Activity for toPx and the progress dialog.
     */
    @Override
    public void setContext(final Context context) {
        super.setContext(context);

        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Listeners are added here and removed in onPause, because addTextChangedListener adds a
     * watcher each time it is called. Clear-button visibility is recomputed because text may have
     * changed while the watchers were detached.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.mEmailTextField != null) {
            this.mEmailTextField.addTextChangedListener(mEmailTextWatcher);
            this.mEmailTextField.setOnFocusChangeListener(mEmailFocusChangeListener);

            if (this.mClearEmailEntry != null) {
                this.mClearEmailEntry.setVisibility(TextUtils.isEmpty(this.mEmailTextField.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        }

        if (this.mPasswordTextField != null) {
            this.mPasswordTextField.addTextChangedListener(mPasswordTextWatcher);
            this.mPasswordTextField.setOnFocusChangeListener(mPasswordFocusChangeListener);

            if (this.mClearPasswordEntry != null) {
                this.mClearPasswordEntry.setVisibility(TextUtils.isEmpty(this.mPasswordTextField.getText().toString()) ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Removes exactly the watcher instances added in onResume; the focus listeners are cleared by
     * setting them to null.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (this.mEmailTextField != null) {
            this.mEmailTextField.removeTextChangedListener(mEmailTextWatcher);
            this.mEmailTextField.setOnFocusChangeListener(null);
        }

        if (this.mPasswordTextField != null) {
            this.mPasswordTextField.removeTextChangedListener(mPasswordTextWatcher);
            this.mPasswordTextField.setOnFocusChangeListener(null);
        }
    }

    /**
     * Returns the first builder for the id whose class equals widgetClazz exactly (a subclass does
     * not match), or null when none does.
     */
    public AbsPWidgetBuilder findWidgetById(String id, Class widgetClazz) {
        AbsPWidgetBuilder builder = null;
        List<IXMLSceneConcreteViewBuilder> list = findBuildersById(id);
        for (IXMLSceneConcreteViewBuilder b : list) {
            if (b.getClass().equals(widgetClazz)) {
                builder = (AbsPWidgetBuilder) b;
                break;
            }
        }
        return builder;
    }

    /**
     * The shared frame is built first, then the subclass content goes into its "content-view".
     * onSetupContentView runs before onSceneViewCreated, so subclasses see initialized fields; if
     * "content-view" is missing or not a ViewGroup, neither runs.
     */
    @Override
    public ViewGroup createDefaultRootView() {
        ViewGroup rootView = super.createDefaultRootView();

        loadSceneXML("ModalWindowWidget.xml", rootView);
        applyCSS("ModalWindowWidget.css", rootView);

        View contentView = findViewByXMLId("content-view");
        if (contentView instanceof ViewGroup) {
            ViewGroup contentViewGroup = ((ViewGroup) contentView);
            onSetupContentView(contentViewGroup);
            onSceneViewCreated(contentViewGroup);
        }

        return rootView;
    }

    /**
     * Rebuilds alert dialogs that were open when the view was re-added, for example after a
     * rotation.
     */
    @Override
    public void onViewAdded() {
        super.onViewAdded();

        if (mDialogMetas != null && mDialogMetas.size() > 0) {
            // Save off the current list
            final ArrayList<DialogMeta> oldMetas = mDialogMetas;

            // Clear so we can re-add in showOkCancelDialog
            mDialogMetas = null;

            // dismiss() fires neither the button nor the cancel callbacks, so the old dialog's
            // handler and removal do not run; showOkCancelDialog then adds a fresh entry for each
            // rebuilt dialog.
            for (final DialogMeta meta : oldMetas) {
                if (meta.getAlertDialog().isShowing()) {
                    meta.getAlertDialog().dismiss();
                }

                showOkCancelDialog(meta.mDismissHandler, meta.mOkText, meta.mCancelText, meta.mMsg);
            }
        }
    }

    /**
     * The subclass XML and CSS are applied before initializeViews, which looks up the email and
     * password views by id.
     */
    protected void onSetupContentView(ViewGroup contentViewGroup) {
        loadSceneXML(getXmlResourceFileName(), contentViewGroup);
        applyCSS(getCSSResourceFileName(), contentViewGroup);
        initializeViews();
    }

    public abstract void onSceneViewCreated(ViewGroup contentViewGroup);

    protected abstract String getCSSResourceFileName();
    protected abstract String getXmlResourceFileName();

    /**
     * Shows a single "Ok" button dialog; the handler, if given, runs when it is closed.
     */
    public void showErrorAlertDialog(CharSequence... msg) {
        showErrorAlertDialog(null, msg);
    }

    public void showErrorAlertDialog(BigFishDialogScene.DismissHandler handler, CharSequence... msg) {
        showOkCancelDialog(handler, "Ok", null, msg);
    }

    /**
     * Identical in behaviour to showErrorAlertDialog: one "Ok" button and the same message
     * handling.
     */
    public void showMessageAlertDialog(CharSequence... msg) {
        showMessageAlertDialog(null, msg);
    }

    public void showMessageAlertDialog(BigFishDialogScene.DismissHandler handler, CharSequence... msg) {
        showOkCancelDialog(handler, "Ok", null, msg);
    }

    /**
     * Each argument, including okText and cancelText, is localized through getLocalizedString, so
     * callers may pass string keys. The entry is recorded before the dialog is built so
     * onViewAdded can restore it.
     */
    public void showOkCancelDialog(final BigFishDialogScene.DismissHandler dismissHandler, CharSequence okText, CharSequence cancelText, CharSequence... msg) {
        // Add this to our list so that if the window is interrupted, by rotation or something else, we can
        // reshow it when we are ready
        if (mDialogMetas == null)
            mDialogMetas = new ArrayList<>();

        final DialogMeta meta = new DialogMeta(dismissHandler, okText, cancelText, msg);
        mDialogMetas.add(meta);

        Context context = getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null or empty message list becomes the generic error key, so the dialog never shows
        // without text.
        if (msg == null || msg.length <= 0) {
            msg = new CharSequence[] {BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY};
        }

        // Several messages become rows of a list, each localized and parsed as HTML, with no row
        // click handler. A single message becomes a padded, horizontally centered TextView
        // instead; for example, ("BFServerUnavailableStr") takes the single-message path.
        if (msg.length > 1) {
            CharSequence[] items = new CharSequence[msg.length];

            for (int i = 0; i <msg.length; i++) {
                items[i] = Html.fromHtml(getLocalizedString(msg[i]).toString());
            }

            builder.setItems(items, null);
        } else if (msg.length == 1) {
            String message = msg[0].toString();
            final TextView messageTextView = new TextView(context);
            final int paddingInDps = 10;
            // Example: on a 320 dpi screen toPx(10) gives 20 pixels of padding.
            final int paddingInPixels = (int) toPx(paddingInDps);
            messageTextView.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
            messageTextView.setText(Html.fromHtml(getLocalizedString(message).toString()));
            messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
            HtmlTextView.prepareTextView(messageTextView, null);

            // Apply these extra changes to the builder
            builder.setView(messageTextView);
        }

        // Both the wrapped handler and the removal runnable clear the busy flag, so closing any
        // alert lets a pending progress dismiss work again. The caller's handler runs first, then
        // the entry is removed from the restore list.
        DismissHandlerWrapper wrapper = new DismissHandlerWrapper(new BigFishDialogScene.DismissHandler() {
            @Override
            public void onDismiss(boolean canceled) {
                setSceneIsBusy(false);

                if (dismissHandler != null) {
                    dismissHandler.onDismiss(canceled);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                setSceneIsBusy(false);
                mDialogMetas.remove(meta);
            }
        });

        // The negative button exists only when cancelText is non-null; the cancel listener covers
        // the back key and reports canceled.
        builder.setPositiveButton(getLocalizedString(okText), wrapper);
        if (cancelText != null) {
            builder.setNegativeButton(getLocalizedString(cancelText), wrapper);
        }
        builder.setOnCancelListener(wrapper);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Save off the alert so we can access it later
        meta.setAlertDialog(dialog);
    }

    /**
     * Scales by densityDpi / 160. Example: at 480 dpi, 10 dp becomes 3 × 10 = 30 px, and toDp(30)
     * returns 10.
     */
    public float toPx(final float dp) {
        final Resources resources = getActivity().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return (metrics.densityDpi / 160f) * dp;
    }

    public float toDp(final float px) {
        final Resources resources = getActivity().getResources();
        final DisplayMetrics metrics = resources.getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    //region Custom Progress Dialog

    /**
     * Replaces Rave's default progress display with a custom BigFishProgressDialog.
     */
    private void setupCustomProgressDisplay() {
        // The installed display is global to MidaLor. The one from the most recently built
        // scene is used for all later progress calls, and it posts its work to that scene's
        // activity.
        MidaLor.setProgressDisplay(new RaveProgressDisplay() {
            // When a scene is busy the request is dropped, not deferred. Otherwise the finish runs
            // later on the UI thread, and the static reference is cleared even if no dialog
            // existed.
            @Override
            public void dismiss() {
                if (!sceneIsBusy()) {
                    synchronized (_mutex) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (sDialog != null) {
                                    sDialog.finish();
                                }
                                sDialog = null;
                            }
                        });
                    }
                }
            }

            // The dialog is read when the runnable runs, so a message set before show() creates
            // the dialog is dropped.
            @Override
            public void setMessage(final CharSequence message) {
                synchronized (_mutex) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (sDialog != null) {
                                sDialog.setMessage(getLocalizedString(message));
                            }
                        }
                    });
                }
            }

            // Reuses the shared dialog while its view is still in a window, only moving it to this
            // scene's activity; otherwise a new dialog is built. Message, completion listener and
            // cancel callback are refreshed either way.
            @Override
            public void show(final CharSequence message, final CancelHandler callback) {
                synchronized (_mutex) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Example: after a rotation detaches the old view, isInWindow() is
                            // false, so needsNew is true and a fresh dialog is created and shown.
                            final boolean needsNew = sDialog == null || sDialog.getView() == null
                                    || !sDialog.getView().isInWindow();

                            if (needsNew) {
                                sDialog = new BigFishProgressDialog(getActivity());
                            } else {
                                sDialog.setContext(getActivity());
                            }

                            sDialog.setMessage(getLocalizedString(message));
                            // When the progress dialog completes, for example through its cancel
                            // callback, the busy flag and static reference are cleared so the next
                            // show builds a new one.
                            sDialog.setListener(new RaveSceneListener() {
                                @Override
                                public void onSceneComplete(boolean cancelled, RaveException e) {
                                    synchronized (_mutex) {
                                        setSceneIsBusy(false);
                                        sDialog = null;
                                    }
                                }
                            });
                            sDialog.setCallback(callback);

                            // A reused dialog is already in a window, so only a new one is
                            // attached.
                            if (needsNew) {
                                showSceneContextDialog(sDialog);
                            }
                        }
                    });
                }
            }
        });
    }

    //endregion Custom Progress Dialog

    // Controls whether the "cancel" button of the progress dialog is visible
    public void updateCancelButtonVisibility(int visible) {
        // The value is passed straight to the dialog; with no progress dialog open the call does
        // nothing.
        if (sDialog != null) {
            sDialog.setCancelButtonVisibility(visible);
        }
    }

    /**
     * Hosts a scene context as a dialog view, centered with wrap-content size, on this scene's
     * activity.
     */
    private void showSceneContextDialog(RaveSceneContext sceneContext) {
        SceneContextView sceneContextView = new SceneContextView(this.getActivity());
        sceneContextView.setIsDialog(true);
        sceneContextView.setSceneContext(sceneContext);
        sceneContext.setSceneContextView(sceneContextView);
        FrameLayout.LayoutParams params = createWindowManagerLayoutParams(mActivity);
        sceneContextView.setSceneLayoutParams(params);
        sceneContextView.show();
    }

    protected void showNoConnectionDialog() {
        // No internet connection handling (system native Android dialog)
        showErrorAlertDialog("RSNoInternetConnectionErrorStr");
    }

    protected void showServerUnavailableDialog() {
        // Server unavailable handling (system native Android dialog)
        showErrorAlertDialog("BFServerUnavailableStr");
    }

    @Override
    public void show() {
        // Computed before this scene's own view is shown, so the check sees only scenes that were
        // already there. Only a root scene sets the showing-modal flag, and onDestroy clears it.
        mIsRootScene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView() == null;
        if (mIsRootScene) bfgRaveInternal.sharedInstance().setShowingRaveModal(true);

        final SceneContextView view = new SceneContextView(getActivity());
        view.setSceneContext(this);
        setSceneContextView(view);
        view.show();
    }

    //region Class Private/Protected Methods
    private void initializeViews() {
        this.mEmailTextField = (EditText) this.findViewByXMLId("login-email-field");
        this.mPasswordTextField = (EditText) this.findViewByXMLId("login-password-field");
        this.mInvalidEmailErrorDialog = this.findViewByXMLId("primary-email-error");
        this.mAccountValidityErrorDialog = this.findViewByXMLId("secondary-email-error");
        this.mInvalidPasswordErrorDialog = this.findViewByXMLId("primary-password-error");
        this.mClearEmailEntry = (Button) this.findViewByXMLId("clear-email-button");
        this.mClearPasswordEntry = (Button) this.findViewByXMLId("clear-password-button");

        if (this.mEmailTextField != null) {
            // The no-extract flag keeps the keyboard from opening a full-screen edit box, and the
            // action key shows "Done".
            this.mEmailTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            if (mInvalidEmailErrorDialog != null) {
                this.mInvalidEmailErrorDialog.setVisibility(View.GONE);
            }
            if (mAccountValidityErrorDialog != null) {
                this.mAccountValidityErrorDialog.setVisibility(View.GONE);
            }

            // The error view must exist for an error to show; with a flag set but no matching
            // view, the code falls to the next case.
            if (sHasPrimaryEmailError && mInvalidEmailErrorDialog != null) {
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                this.mInvalidEmailErrorDialog.setVisibility(View.VISIBLE);
            } else if (sHasSecondaryEmailError && mAccountValidityErrorDialog != null) {
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                mAccountValidityErrorDialog.setVisibility(View.VISIBLE);
            } else if (this.mEmailTextField.hasFocus()) {
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
            } else {
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
            }
        }

        if (this.mPasswordTextField != null) {
            this.mPasswordTextField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            if (mInvalidPasswordErrorDialog != null) {
                this.mInvalidPasswordErrorDialog.setVisibility(View.GONE);
            }

            // Unlike the email branch, this case depends only on the flag, not on the error view's
            // presence.
            if (sHasPrimaryPasswordError) {
                updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                mInvalidPasswordErrorDialog.setVisibility(View.VISIBLE);
            } else if (this.mPasswordTextField.hasFocus()) {
                updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
            } else {
                updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
            }
        }
    }

    /**
     * Any change in the email text, including setText("") from the clear button, hides all error
     * views and resets every error flag through updateViewOnTextChanged.
     */
    private final TextWatcher mEmailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
            updateViewOnTextChanged(true);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Also fires when clearPassword empties the field while the watcher is attached, which hides
     * any visible errors.
     */
    private final TextWatcher mPasswordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(final CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence charSequence, int start, int before, int count) {
            updateViewOnTextChanged(false);
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * The action names are the strings referenced by the scene XML's tap handlers; each listener
     * reads the view fields at tap time, not at registration.
     */
    private void addOnClickListeners() {
        addOnTapListener("handleBack", getBackButtonListener());
        addOnTapListener("dismiss", new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reporting name is computed before resetErrorFlags so it reflects which error
                // view is visible at the moment of the tap.
                String currentSceneName = getCurrentSceneName();
                if (!TextUtils.isEmpty(currentSceneName)) {
                    if (mAuthFlowReporting != null) {
                        mAuthFlowReporting.logUserTap(currentSceneName, "X close");
                    }

                    // Reset the sent-email state when dismissed from the email sent page
                    if (currentSceneName.equalsIgnoreCase("signInBFG forgot password email sent") ) {
                        RaveForgotPasswordScene.setHasSentEmail(false);
                    }
                }

                // Flags are cleared before dismissAll so scenes built later do not inherit these
                // errors.
                resetErrorFlags();
                dismissAll();
            }
        });
        addOnTapListener(ACTION_CLEAR_EMAIL_TEXT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEmailTextField != null) {
                    mEmailTextField.setText("");
                    mEmailTextField.requestFocus();
                }
            }
        });
        addOnTapListener(ACTION_CLEAR_PASSWORD_TEXT, new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPasswordTextField != null) {
                    mPasswordTextField.setText("");
                    mPasswordTextField.requestFocus();
                }
            }
        });
        addOnTapListener("requestEmailEntryFocus", new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes the email field exists whenever the XML wires this action.
                mEmailTextField.requestFocus();
            }
        });
        addOnTapListener("requestPasswordEntryFocus", new OnClickListener() {
            @Override
            public void onClick(View view) {
                mPasswordTextField.requestFocus();
            }
        });
    }

    /**
     * The tap is logged under the current scene name before selectPriorScene moves reporting back,
     * then the base class handles navigation.
     */
    @Override
    public void onBackPressed() {
        // Log UI element action
        if (mAuthFlowReporting != null) {
            mAuthFlowReporting.logUserTap(getCurrentSceneName(), "back");
            mAuthFlowReporting.selectPriorScene();
        }

        super.onBackPressed();
    }

    /**
     * Public entry for other classes to finish this scene, passing whether it was cancelled.
     */
    public void finishScene(boolean cancelled) {
        this.finish(cancelled);
    }

    /**
     * Each field has three overlay images (inactive, focused, error). All three are hidden and
     * then the one for currentState is shown; missing images are skipped. Example:
     * (BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR) leaves only "email-input-error" visible.
     */
    public void updateTextBoxState(int currentField, int currentState) {
        ImageView activeColor = null;
        ImageView inactiveColor = null;
        ImageView errorColor = null;

        switch (currentField) {
            case BFG_EMAIL_TEXT_FIELD:
                inactiveColor = (ImageView) this.findViewByXMLId("email-input-inactive");
                activeColor = (ImageView) this.findViewByXMLId("email-input-focused");
                errorColor = (ImageView) this.findViewByXMLId("email-input-error");
                break;
            case BFG_PASSWORD_TEXT_FIELD:
                inactiveColor = (ImageView) this.findViewByXMLId("password-input-inactive");
                activeColor = (ImageView) this.findViewByXMLId("password-input-focused");
                errorColor = (ImageView) this.findViewByXMLId("password-input-error");
                break;
        }

        if (activeColor != null) {
            activeColor.setVisibility(View.GONE);
        }
        if (inactiveColor != null) {
            inactiveColor.setVisibility(View.GONE);
        }
        if (errorColor != null) {
            errorColor.setVisibility(View.GONE);
        }

        switch (currentState) {
            case BFG_EDIT_BOX_ACTIVE:
                if (activeColor != null) {
                    activeColor.setVisibility(View.VISIBLE);
                }
                break;
            case BFG_EDIT_BOX_ERROR:
                if (errorColor != null) {
                    errorColor.setVisibility(View.VISIBLE);
                }
                break;
            case BFG_EDIT_BOX_INACTIVE:
            default:
                if (inactiveColor != null) {
                    inactiveColor.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Never returns null: if nothing was set, a new object is created, a warning logged, and the
     * instance kept in the static field for all scenes.
     */
    public bfgAuthFlowReporting getAuthFlowReporting() {
        if (mAuthFlowReporting == null) {
            bfgLog.w(TAG, "Attempt to get AuthFlowReporting before it has been initialized");
            mAuthFlowReporting = new bfgAuthFlowReporting();
        }

        return mAuthFlowReporting;
    }

    /**
     * Replaces the shared reporting object for every scene, since the field is static.
     */
    public void setAuthFlowReporting(bfgAuthFlowReporting authFlowReporing) {
        mAuthFlowReporting = authFlowReporing;
    }

    /**
     * Losing focus hides the keyboard; gaining focus toggles soft input. A set email flag keeps
     * the error border either way. Focusing without an error shows the active border and clears
     * the password flag, though the password error view stays visible until text changes.
     */
    private final OnFocusChangeListener mEmailFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View view, final boolean hasFocus) {
            final InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!hasFocus) {
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(mEmailTextField.getWindowToken(), 0);
                }

                if(sHasPrimaryEmailError || sHasSecondaryEmailError) {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                } else {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            } else {
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInputFromWindow(mEmailTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                }
                if(sHasPrimaryEmailError || sHasSecondaryEmailError) {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                } else {
                    updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    sHasPrimaryPasswordError = false;
                }
            }
        }
    };

    /**
     * Mirrors the email listener: gaining focus without a password error shows the active border
     * and clears the primary email flag, but not the account-validity flag.
     */
    private final OnFocusChangeListener mPasswordFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View view, final boolean hasFocus) {
            final InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (!hasFocus) {
                if (inputMethodManager != null) {
                    inputMethodManager.hideSoftInputFromWindow(mPasswordTextField.getWindowToken(), 0);
                }

                if(sHasPrimaryPasswordError) {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                } else {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);
                }
            } else {
                // show the soft keyboard
                if (inputMethodManager != null) {
                    inputMethodManager.toggleSoftInputFromWindow(mPasswordTextField.getWindowToken(), InputMethodManager.SHOW_IMPLICIT, 0);
                }

                if(sHasPrimaryPasswordError) {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ERROR);
                } else {
                    updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
                    sHasPrimaryEmailError = false;
                }
            }
        }
    };

    /**
     * Hides whichever error views exist, then resets all three static flags.
     */
    private void hideErrorDialogs() {
        if(mInvalidEmailErrorDialog != null)
        {
            this.mInvalidEmailErrorDialog.setVisibility(View.GONE);
        }

        if(mAccountValidityErrorDialog != null)
        {
            mAccountValidityErrorDialog.setVisibility(View.GONE);
        }

        if(mInvalidPasswordErrorDialog != null)
        {
            this.mInvalidPasswordErrorDialog.setVisibility(View.GONE);
        }

        // they are now dismissed.
        resetErrorFlags();
    }

    /**
     * The flags are static, so this clears error state for every scene, not just this one.
     */
    public void resetErrorFlags() {
          sHasPrimaryEmailError = false;
          sHasSecondaryEmailError = false;
          sHasPrimaryPasswordError = false;
    }

    /**
     * The reporting name is refined by which error message is visible. Example: while on
     * "joinBFG Main" with the email-exists message visible, this returns "joinBFG Main email
     * exists". Names not listed are returned unchanged.
     */
    public String getCurrentSceneName() {
        // Works only for known base names; the switch accepts both the plain name and its refined
        // forms, so a name already refined earlier is recomputed from the views now visible.
        String defaultSceneName = getAuthFlowReporting().getCurrentSceneName();
        String sceneName = defaultSceneName;

        switch (defaultSceneName) {
            case "joinBFG Main":
            case "joinBFG Main invalid email":
            case "joinBFG Main invalid password":
            case "joinBFG Main email exists":
                // Checks run in order, so when several error views are visible the first match
                // wins: invalid email, then email exists, then invalid password.
                if (mInvalidEmailErrorDialog != null && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    sceneName = "joinBFG Main invalid email";
                } else if (mAccountValidityErrorDialog != null && mAccountValidityErrorDialog.getVisibility() == View.VISIBLE) {
                    sceneName = "joinBFG Main email exists";
                } else if (mInvalidPasswordErrorDialog != null && mInvalidPasswordErrorDialog.getVisibility() == View.VISIBLE) {
                    sceneName = "joinBFG Main invalid password";
                } else {
                    sceneName = "joinBFG Main";
                }
                break;
            case "signInBFG Main":
            case "signInBFG Main invalid email":
            case "signInBFG Main invalid password":
                if (mInvalidEmailErrorDialog != null && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    sceneName = "signInBFG Main invalid email";
                } else if (mInvalidPasswordErrorDialog != null && mInvalidPasswordErrorDialog.getVisibility() == View.VISIBLE) {
                    sceneName = "signInBFG Main invalid password";
                } else {
                    sceneName = "signInBFG Main";
                }
                break;
            case "signInBFG forgot password":
            case "signInBFG forgot password invalid email":
                if (mInvalidEmailErrorDialog != null && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    sceneName = "signInBFG forgot password invalid email";
                } else {
                    sceneName = "signInBFG forgot password";
                }
                break;
            case "newsletter signup":
                if (mInvalidEmailErrorDialog != null && mInvalidEmailErrorDialog.getVisibility() == View.VISIBLE) {
                    sceneName = "newsletter signup invalid email";
                } else {
                    sceneName = "newsletter signup";
                }
                break;
        }

        return sceneName;
    }

    /**
     * Called on every keystroke in either field. Errors are hidden first, then the edited field
     * gets the active border and the other the inactive one. The clear button appears only while
     * the field has text.
     */
    private void updateViewOnTextChanged(boolean isEmailField) {
        hideErrorDialogs();

        if (isEmailField) {
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            if (mClearEmailEntry != null) {
                if (TextUtils.isEmpty(mEmailTextField.getText().toString())) {
                    mClearEmailEntry.setVisibility(View.GONE);
                } else {
                    mClearEmailEntry.setVisibility(View.VISIBLE);
                }

                sHasPrimaryEmailError = false;
                sHasSecondaryEmailError = false;
            }
        } else {
            updateTextBoxState(BFG_PASSWORD_TEXT_FIELD, BFG_EDIT_BOX_ACTIVE);
            updateTextBoxState(BFG_EMAIL_TEXT_FIELD, BFG_EDIT_BOX_INACTIVE);

            if (mClearPasswordEntry != null) {
                if (TextUtils.isEmpty(mPasswordTextField.getText().toString())) {
                    mClearPasswordEntry.setVisibility(View.GONE);
                    // An empty password field gets the hint color; a non-empty one gets the text
                    // color.
                    mPasswordTextField.setHintTextColor(ContextCompat.getColor(this.getContext(), R.color.rave_pw_placeholder_text));
                } else {
                    mClearPasswordEntry.setVisibility(View.VISIBLE);
                    mPasswordTextField.setTextColor(ContextCompat.getColor(this.getContext(), R.color.rave_pw_text));
                }

                sHasPrimaryPasswordError = false;
            }
        }
    }

    /**
     * Installs the scene-level listener that maps the base scene result to a callback result.
     * cancelled is checked first, so cancelled with an exception reports RESULT_CANCELED. The
     * password is cleared on every completion, even with no listener.
     */
    public void setSceneCompleteListener(BigFishSceneCompleteListener completionListener) {
        mCompletionListener = completionListener;

        setListener(new RaveSceneListener() {
            @Override
            public void onSceneComplete(boolean cancelled, RaveException e) {
                // Notify our listener about the result if we have one
                if (mCompletionListener != null) {
                    try {
                        RaveCallbackResult result;

                        if (cancelled) {
                            result = RaveCallbackResult.RESULT_CANCELED;
                        } else if (e != null) {
                            result = RaveCallbackResult.RESULT_ERROR;
                        } else {
                            result = RaveCallbackResult.RESULT_SUCCESSFUL;
                        }

                        // Passes null sign-up data; raiseSceneCompleteEvent also clears the
                        // listener and calls callbackSceneComplete.
                        raiseSceneCompleteEvent(result, null, e);
                    } catch (final Throwable t) {
                        RaveLog.e(TAG, "There was an error in the callback", t);
                    }

                    mCompletionListener = null;
                }

                clearPassword();
            }
        });
    }

    /**
     * Forwards successful and error results to this scene's own completion event; a cancellation
     * is dropped.
     */
    public BigFishSceneCompleteListener getDefaultSceneCompleteListener() {
        return new BigFishSceneCompleteListener() {
            @Override
            public void onSceneComplete(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {
                if (result != RaveCallbackResult.RESULT_CANCELED) {
                    raiseSceneCompleteEvent(result, signUpData, e);
                }
            }
        };
    }

    /**
     * Passes the current listener to nextScene before clearing this one, so only the next scene
     * reports the result. Passing null still installs a scene listener here, which keeps clearing
     * the password on completion.
     */
    public void disableSceneCompletionReporting(ModalWindowScene nextScene) {
        // Hand the current listener over to the next scene
        if (nextScene != null) {
            nextScene.setSceneCompleteListener(getParentCompletionListener());
        }

        setSceneCompleteListener(null);
    }

    /**
     * callbackSceneComplete runs even without a listener and even if the listener threw. Example:
     * RESULT_ERROR reports cancelled = false to the base scene.
     */
    public void raiseSceneCompleteEvent(RaveCallbackResult result, BigFishSignUpData signUpData, RaveException e) {
        // Notify the listener about the result
        if (mCompletionListener != null) {
            try {
                // The listener is always notified without an exception
                mCompletionListener.onSceneComplete(result, signUpData, null);

                // The listener fires only once from this object
                mCompletionListener = null;
            } catch (final Throwable t) {
                // The listener is not cleared on this path, so a later call may notify it again.
                RaveLog.e(TAG, "An error occurred inside the onSceneComplete() callback of " + mCompletionListener.getClass().getName()
                        + " listening to " + TAG, t);
            }
        }

        // Notify the parent listener that this scene has completed
        callbackSceneComplete(result == RaveCallbackResult.RESULT_CANCELED);
    }

    /**
     * However the scene ends (close, back or completion), a root scene lets placements show again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsRootScene) bfgRaveInternal.sharedInstance().setShowingRaveModal(false);
    }

    /**
     * Returns the listener not yet fired, or null once it has fired or been handed off.
     */
    public BigFishSceneCompleteListener getParentCompletionListener() {
        return mCompletionListener;
    }

    /**
     * Reads the static flag, so a busy state set by one scene is seen by all.
     */
    protected boolean sceneIsBusy() {
        return sSceneIsBusy;
    }

    protected void setSceneIsBusy(boolean isBusy) {
        sSceneIsBusy = isBusy;
    }

    /**
     * Emptying the text fires the password watcher if it is attached, which also hides error
     * views.
     */
    protected void clearPassword() {
        sCachedPassword = "";

        if (mPasswordTextField != null) {
            mPasswordTextField.setText("");
        }
    }

    /**
     * Busy is set before showing, so a dismiss triggered elsewhere is ignored until
     * dismissRaveProgressDialog or an alert closes.
     */
    protected void showRaveProgressDialog(String progressDialogMessage, RaveProgressDisplay.CancelHandler cancelable) {
        setSceneIsBusy(true);
        MidaLor.getProgress().show(progressDialogMessage, cancelable);
    }

    /**
     * Busy is cleared first so the custom display's dismiss is not skipped.
     */
    protected void dismissRaveProgressDialog() {
        setSceneIsBusy(false);
        MidaLor.getProgress().dismiss();
    }

    /**
     * Stores the values for later reads through the getters.
     */
    protected void saveRaveInstanceState(String pluginKeyName, RaveException exception) {
        mPluginKeyNameSavedInstance = pluginKeyName;
        mExceptionSavedInstance = exception;
    }

    public String getPluginKeyNameInstance() {
        return mPluginKeyNameSavedInstance;
    }

    public RaveException getExceptionInstance() {
        return mExceptionSavedInstance;
    }
    
    /**
     * Looks exactly two causes deep. Example: a RaveException wrapping a RaveException that wraps
     * RaveAlreadyAuthenticatedException matches, while a single level of wrapping does not.
     */
    protected boolean isRaveAlreadyAuthenticatedCause(Exception exception) {
        boolean isRaveAlreadyAuthenticatedCause = false;
        Throwable exceptionCause = exception.getCause();
        if (exceptionCause != null
                && exceptionCause.getCause() != null
                && exceptionCause.getCause() instanceof RaveAlreadyAuthenticatedException) {
            isRaveAlreadyAuthenticatedCause = true;
        }
        
        return isRaveAlreadyAuthenticatedCause;
    }

    /**
     * Checks run in order. A null context or empty key only logs, and the listener is not called.
     * No network reports RaveNoNetworkException, and a missing plugin shows the generic alert
     * without calling the listener. Otherwise loginWith runs and its result is forwarded.
     */
    protected void onThirdPartyWidgetClicked(final Context context, final String pluginKeyName, final RaveCompletionListener completionListener) {
        if (context == null) {
            bfgLog.e(TAG, "Unable to setup " + pluginKeyName + " widget. Null context found.");
        } else if (TextUtils.isEmpty(pluginKeyName)) {
            bfgLog.e(TAG, "Unable to setup Third Party widget. Null or empty plugin key name found.");
        } else if (!MidaLor.isNetworkAvailable(context)) {
            RaveLog.e(TAG, "Unable to launch Third Party widget. Device has no internet connection");

            // Return RaveNoNetworkException to force no internet error message
            if (completionListener != null) {
                completionListener.onComplete(new RaveNoNetworkException(BigFishScenePackUtils.BFG_NO_NETWORK_CONNECTION_ERROR_MESSAGE));
            }
        } else {
            try {
                final RaveConnectPlugin connectPlugin =
                        MidaLor.authenticationManager.getConnectPlugin(pluginKeyName);
                if (connectPlugin == null) {
                    final String bfgConnectPluginExceptionLog = "RaveConnectPluginException: Unable to authenticate user using " + pluginKeyName
                            + ". Plugin not found.";
                    bfgLog.e(TAG, bfgConnectPluginExceptionLog);
                    showErrorAlertDialog(getLocalizedString(BFG_GENERIC_AUTH_EXCEPTION_DISPLAY_MESSAGE_KEY));
                } else {
                    MidaLor.authenticationManager.loginWith(pluginKeyName, new RaveCompletionListener() {
                        @Override
                        public void onComplete(RaveException exception) {
                            if (completionListener != null) {
                                completionListener.onComplete(exception);
                            }
                        }
                    });
                }
            } catch (final RaveAlreadyAuthenticatedException exception) {
                final String bfgAlreadyAuthenticatedExceptionLog = "RaveAlreadyAuthenticatedException: Invalid attempt to login user using " + pluginKeyName
                        + ". User is already logged in.";
                bfgLog.e(TAG, bfgAlreadyAuthenticatedExceptionLog);
                if (completionListener != null) {
                    // Wrapped twice so the result has the two-level cause chain that
                    // isRaveAlreadyAuthenticatedCause looks for.
                    RaveException rave = new RaveException(new RaveException(exception));
                    completionListener.onComplete(rave);
                }
            } catch (final Exception exception) {
                String bfgGenericAuthenticationErrorLog;
                RaveException rave;
                // Handle a RaveAlreadyAuthenticatedException wrapped as a nested cause
                if (isRaveAlreadyAuthenticatedCause(exception)) {
                    bfgGenericAuthenticationErrorLog = "RaveAlreadyAuthenticatedException: Invalid attempt to login user using " + pluginKeyName
                            + ". User is already logged in.";
                    // Wraps the first cause, so the new exception's cause's cause is still the
                    // RaveAlreadyAuthenticatedException and the same check matches it.
                    rave = new RaveException(exception.getCause());
                } else if (!TextUtils.isEmpty(exception.getMessage())) {
                    bfgGenericAuthenticationErrorLog = exception.getMessage();
                    rave = new RaveException(exception);
                } else {
                    bfgGenericAuthenticationErrorLog = BFG_GENERIC_AUTH_EXCEPTION_MESSAGE;
                    rave = new RaveException(BFG_GENERIC_AUTH_EXCEPTION_MESSAGE);
                }

                bfgLog.e(TAG, bfgGenericAuthenticationErrorLog);
                if (completionListener != null) {
                    completionListener.onComplete(rave);
                }
            }
        }
    }

    /**
     * Returns true when all three hold: a plugin is registered under "Google+", that plugin
     * reports its service available, and the shared settings enable Google login.
     */
    protected boolean hasEnabledGoogleLogin() {
        RaveConnectPlugin googleConnectPlugin =
                MidaLor.authenticationManager.getConnectPlugin("Google+");

        return (googleConnectPlugin != null && googleConnectPlugin.isServiceAvailable() && bfgRave.sharedInstance().getGoogleLoginEnabled());
    }
    //endregion Class Private/Protected Methods
}
