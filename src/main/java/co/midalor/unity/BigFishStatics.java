/*
 * Static bridge that Unity calls to show the Big Fish scene pack's screens and to start its setup,
 * event listening and cross-app login check. Most entry points take a Unity object name, a method
 * name and a callback id. The result comes back later through UnityPlayer.UnitySendMessage as a
 * pipe-separated string that starts with that id. Scene work is posted to the current activity's
 * UI thread with runOnUiThread, so those calls return before the scene is shown. Sign-up scenes
 * report a result, sign-up data and an error, and the other calls reply through the completion and
 * scene helpers of MidaLorStatics.
 */
package co.midalor.unity;

import android.app.Activity;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.BigFishSignUpListener;
import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.sdk.RaveCallbackResult;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.ui.RaveSceneListener;

import com.unity3d.player.UnityPlayer;

public class BigFishStatics {
    /**
     * Packs sign-up data into one string: newsletter consent, the COPPA check result and the birth
     * year, in that order, each passed to SafeAppend with the <BigFishSignUpData> delimiter. A
     * null argument yields the literal text NULL instead.
     */
    public static String BigFishSignUpDataToString(BigFishSignUpData inSignUpData)
    {
        String retVal = "NULL";
        if (null != inSignUpData)
        {
            StringBuilder builder = new StringBuilder();
            String delimiter = "<BigFishSignUpData>";

            MidaLorStatics.SafeAppend(builder, MidaLorStatics.BoolToString(inSignUpData.acceptedNewsletter), delimiter);
            MidaLorStatics.SafeAppend(builder, MidaLorStatics.BoolToString(inSignUpData.passedCoppaCheck), delimiter);
            MidaLorStatics.SafeAppend(builder, inSignUpData.birthYear, delimiter);

            retVal = builder.toString();
        }
        return retVal;
    }

    /**
     * Builds the reply as callbackId|resultOrdinal|signUpData|error. The result travels as its
     * enum ordinal, so reordering the constants of RaveCallbackResult changes what Unity receives.
     * A null result throws when ordinal() is read. For example, id 7, the constant at ordinal 0
     * and no sign-up data give a message that begins 7|0|NULL|.
     */
    public static void UnitySignUpCallback(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId, final RaveCallbackResult inCallbackResult, final BigFishSignUpData inSignUpData, final RaveException inException)
    {
        UnityPlayer.UnitySendMessage(inObjectToCall, inFunctionToCall,
                String.format("%s|%s|%s|%s", inCallbackId, inCallbackResult.ordinal(), BigFishSignUpDataToString(inSignUpData), MidaLorStatics.ErrorToString(inException)));
    }

    //
    // Big Fish Scene Pack
    //

    public static void BigFishInitialize(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId) {
        // Initialization runs on the UI thread with the application context, not the activity. Its
        // completion or failure reaches Unity through UnityCompletionCallback under the caller's
        // id.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                BigFishScenePack.initializeScenePack(UnityPlayer.currentActivity.getApplicationContext(), new RaveCompletionListener() {

                    @Override
                    public void onComplete(RaveException inException) {
                        MidaLorStatics.UnityCompletionCallback(inObjectToCall, inFunctionToCall, inCallbackId, inException);
                    }

                });
            }

        });
    }

    public static void BigFishShowLoginScene(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId) {

        // The activity is read once here, so the posted runnable builds the scene on the same
        // activity it was posted to, even if currentActivity changes before it runs.
        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RaveLoginScene scene = new RaveLoginScene(activity);
                // When the scene closes, the listener forwards its result, data and error under
                // the caller's id.
                scene.setSceneCompleteListener(new BigFishSignUpListener() {

                    public void onSceneComplete(RaveCallbackResult inCallbackResult, BigFishSignUpData inSignUpData, RaveException inException) {
                        UnitySignUpCallback(inObjectToCall, inFunctionToCall, inCallbackId, inCallbackResult, inSignUpData, inException);
                    }

                });
                scene.show();
            }

        });
    }

    public static void BigFishShowAccountInfoScene(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId) {

        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RaveAccountInfoScene accountInfoScene = new RaveAccountInfoScene(activity);
                accountInfoScene.setSceneCompleteListener(new BigFishSignUpListener() {

                    public void onSceneComplete(RaveCallbackResult inCallbackResult, BigFishSignUpData inSignUpData, RaveException inException) {
                        UnitySignUpCallback(inObjectToCall, inFunctionToCall, inCallbackId, inCallbackResult, inSignUpData, inException);
                    }

                });
                accountInfoScene.show();
            }

        });
    }

    public static void BigFishShowFindFriendsScene(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId) {

        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                FindFriendsScene findFriendsScene = new FindFriendsScene(activity);
                // Find-friends uses the plain scene listener: the signed-in flag is dropped, and
                // only the error reaches Unity through UnitySceneCallback.
                findFriendsScene.setListener(new RaveSceneListener() {

                    @Override
                    public void onSceneComplete(boolean inUserDidSignIn, RaveException inException) {
                        MidaLorStatics.UnitySceneCallback(inObjectToCall, inFunctionToCall, inCallbackId, inException);
                    }

                });
                findFriendsScene.show();
            }

        });
    }

    /**
     * Fixed answer: the find-friends scene is reported as showable on every call.
     */
    public static boolean BigFishShouldShowFindFriendsScene() {
        return true;
    }

    public static void BigFishShowSignUpEmailScene(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId) {

        final Activity activity = UnityPlayer.currentActivity;

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                RaveSignUpEmailScene signUpEmailScene = new RaveSignUpEmailScene(activity, null);
                signUpEmailScene.setSceneCompleteListener(new BigFishSignUpListener() {

                    public void onSceneComplete(RaveCallbackResult inCallbackResult, BigFishSignUpData inSignUpData, RaveException inException) {
                        UnitySignUpCallback(inObjectToCall, inFunctionToCall, inCallbackId, inCallbackResult, inSignUpData, inException);
                    }

                });
                signUpEmailScene.show();
            }

        });
    }

    public static void MidaLorRegisterCALEventListener(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId)
    {
        // Registration happens on the calling thread, not the UI thread. Every event key the scene
        // pack reports afterwards is forwarded under the same callback id, so one registration can
        // produce many replies.
        BigFishScenePack.registerCALEventListener(new BigFishScenePack.BFCALEventListener() {
            @Override
            public void onEvent(String eventKey) {
                BigFishStatics.UnityCALEventListener(inObjectToCall, inFunctionToCall, inCallbackId, eventKey);
            }
        });
    }

    private static void UnityCALEventListener(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId, final String inEventKey)
    {
        // Event replies use the two-field form callbackId|eventKey; for example, id 3 and key abc
        // give 3|abc.
        UnityPlayer.UnitySendMessage(inObjectToCall, inFunctionToCall, String.format("%s|%s", inCallbackId, inEventKey));
    }

    public static void MidaLorCheckCrossAppLogin(final String inObjectToCall, final String inFunctionToCall, final String inCallbackId)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The completion listener built by MidaLorStatics.CompletionCallback carries the
                // same object, function and id, so the check's outcome is routed back to the
                // caller.
                BigFishScenePack.checkCrossAppLogin(MidaLorStatics.CompletionCallback(inObjectToCall, inFunctionToCall, inCallbackId));
            }
        });
    }

    //Calling this will do nothing.
    public static void EnableBigFishMergePolicy()
    {

    }
}
