package co.midalor.bigfishscenepack.susi.model;

/**
 * The account service's answer to a sign-in, sign-up or password reset, read from its JSON keys:
 * {"success": true, "usertoken", "useremail", "username"}, or {"success": false, "email_login":
 * {"msg"}, "pass": {"msg"}} with the refusal of each field ("" when the field is fine).
 */
public class SignInResponse {

    public static class FieldError {
        public String msg;
    }

    /**
     * Gson leaves it false when the key is missing, so an answer without "success" counts as a
     * refusal.
     */
    public boolean success;
    public String usertoken;
    public String useremail;
    public String username;
    public FieldError email_login;
    public FieldError pass;

    /**
     * The refusals of the fields, the e-mail's first, one a line; "" when there is none.
     */
    public String getValidationText() {
        StringBuilder text = new StringBuilder();
        // The e-mail's refusal comes first, then the password's. A missing field or an empty msg
        // is skipped; "Taken" and "Too short" give "Taken\nToo short".
        for (FieldError error : new FieldError[] { email_login, pass }) {
            if (error != null && error.msg != null && !error.msg.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(error.msg);
            }
        }
        return text.toString();
    }
}
