package co.midalor.sdk.ui;

/**
 * Shows the progress of a long SDK operation to the user.
 */
public interface RaveProgressDisplay {

    interface CancelHandler {
        void onCancel();
    }

    /**
     * @param cancelHandler called when the user cancels; null when the operation cannot be canceled
     */
    void show(CharSequence message, CancelHandler cancelHandler);

    /**
     * Changes the text of a display that is already shown.
     */
    void setMessage(CharSequence message);

    void dismiss();
}
