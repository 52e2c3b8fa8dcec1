package co.midalor.sdk;

/**
 * The error type of the SDK. It is unchecked, so scene constructors and listeners can pass it on
 * freely. A server error carries the server's error code and its messages.
 */
public class RaveException extends RuntimeException {

    private final int mErrorCode;
    private final String[] mMessages;

    public RaveException(String message) {
        super(message);
        // 0 marks an error that the server did not answer.
        mErrorCode = 0;
        // A null message gives an empty array, so getMessages is never null.
        mMessages = message == null ? new String[0] : new String[] { message };
    }

    /**
     * The cause may be null; the exception then has no message.
     */
    public RaveException(Throwable cause) {
        super(cause);
        mErrorCode = 0;
        mMessages = (cause == null || cause.getMessage() == null) ? new String[0] : new String[] { cause.getMessage() };
    }

    /**
     * An error answered by the server: its code and messages. The messages are joined into the
     * exception message.
     */
    public RaveException(int errorCode, String[] messages) {
        // For example, {"a", "b"} gives the message "a b". A null array throws
        // NullPointerException in join, which keeps getMessages non-null.
        super(join(messages));
        mErrorCode = errorCode;
        // The caller's array itself is kept and returned by getMessages.
        mMessages = messages;
    }

    public static RaveException exception(String message) {
        return new RaveException(message);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Never null.
     */
    public String[] getMessages() {
        return mMessages;
    }

    private static String join(String[] messages) {
        StringBuilder builder = new StringBuilder();
        for (String message : messages) {
            // The space goes only between messages, so an empty array gives "".
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(message);
        }
        return builder.toString();
    }
}
