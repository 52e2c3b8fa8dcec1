package co.midalor.unity;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;

import com.unity3d.player.UnityPlayer;

/**
 * Helpers of the Unity bridge: they write the messages that go back to the game's C# code through
 * UnityPlayer.UnitySendMessage, as fields joined by "|": the caller's callback id first, then the
 * result. An error is sent as its message, "" for none.
 */
public class MidaLorStatics {

    /**
     * Appends the value, or "" for null, after the delimiter when the builder holds an earlier
     * value.
     */
    public static void SafeAppend(StringBuilder builder, String value, String delimiter) {
        // The delimiter goes only after earlier text. Appending "a", then null, then "b" gives
        // "a||b".
        if (builder.length() > 0) {
            builder.append(delimiter);
        }
        builder.append(value == null ? "" : value);
    }

    public static String BoolToString(boolean value) {
        // Lowercase, matching Boolean.toString.
        return value ? "true" : "false";
    }

    /**
     * The error's message; "" for no error or an error with no message.
     */
    public static String ErrorToString(RaveException exception) {
        return (exception == null || exception.getMessage() == null) ? "" : exception.getMessage();
    }

    /**
     * Sends "callbackId|error" for a finished call.
     */
    public static void UnityCompletionCallback(String objectToCall, String functionToCall, String callbackId, RaveException exception) {
        // A '|' inside the message is not escaped, so everything after the first '|' is the error.
        // A success sends "7|" for callback id 7.
        UnityPlayer.UnitySendMessage(objectToCall, functionToCall, String.format("%s|%s", callbackId, ErrorToString(exception)));
    }

    /**
     * Sends "callbackId|error" for a closed scene.
     */
    public static void UnitySceneCallback(String objectToCall, String functionToCall, String callbackId, RaveException exception) {
        // The format is the same as UnityCompletionCallback.
        UnityPlayer.UnitySendMessage(objectToCall, functionToCall, String.format("%s|%s", callbackId, ErrorToString(exception)));
    }

    /**
     * A completion listener that sends its result with UnityCompletionCallback.
     */
    public static RaveCompletionListener CompletionCallback(final String objectToCall, final String functionToCall, final String callbackId) {
        return new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                UnityCompletionCallback(objectToCall, functionToCall, callbackId, exception);
            }
        };
    }
}
