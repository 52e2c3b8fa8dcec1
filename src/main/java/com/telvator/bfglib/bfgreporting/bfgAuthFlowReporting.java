package com.telvator.bfglib.bfgreporting;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Reports the player's way through the sign-in scenes as sampled "raveAuthFlow" bfgCustom events,
 * and keeps the name of the scene on screen with the scenes before it, for going back.
 */
public class bfgAuthFlowReporting {
    private static final String AUTH_FLOW_EVENT = "raveAuthFlow";

    private static final String ACTION_SCENE_SHOWN = "sceneShown";
    private static final String ACTION_SUBSCENE_SHOWN = "subsceneShown";
    private static final String ACTION_USER_TAP = "userTap";

    /**
     * The last entry is the scene on screen. Scenes push an entry, subscenes replace the last one,
     * and selectPriorScene pops it.
     */
    private final ArrayList<String> mSceneHistory = new ArrayList<String>();

    public bfgAuthFlowReporting() {
    }

    public void logSceneShown(String sceneName) {
        mSceneHistory.add(sceneName);
        logEvent(ACTION_SCENE_SHOWN, sceneName, null);
    }

    /**
     * A state of the current scene, such as an error message shown; it replaces the current
     * scene's name without adding a step to go back through.
     */
    public void logSubsceneShown(String subsceneName) {
        // With no scene yet, the subscene becomes the first entry and nothing is removed.
        if (!mSceneHistory.isEmpty()) {
            mSceneHistory.remove(mSceneHistory.size() - 1);
        }
        mSceneHistory.add(subsceneName);
        logEvent(ACTION_SUBSCENE_SHOWN, subsceneName, null);
    }

    public void logUserTap(String sceneName, String element) {
        logEvent(ACTION_USER_TAP, sceneName, element);
    }

    public void logUserTap(String element) {
        // Before any scene is shown, the tap is reported with the scene name that
        // getCurrentSceneName returns then.
        logUserTap(getCurrentSceneName(), element);
    }

    /**
     * Goes back one scene, as the back button does.
     */
    public void selectPriorScene() {
        // Extra calls on an empty history do nothing, so the back button may be pressed any number
        // of times.
        if (!mSceneHistory.isEmpty()) {
            mSceneHistory.remove(mSceneHistory.size() - 1);
        }
    }

    /**
     * The scene on screen, or "" before any scene was shown.
     */
    public String getCurrentSceneName() {
        return mSceneHistory.isEmpty() ? "" : mSceneHistory.get(mSceneHistory.size() - 1);
    }

    /**
     * sceneName must not be null, because Hashtable.put throws on a null value.
     */
    private void logEvent(String action, String sceneName, String element) {
        Hashtable<String, Object> eventData = new Hashtable<String, Object>();
        eventData.put("action", action);
        eventData.put("scene", sceneName);
        // For scene events the element key is left out rather than stored, because Hashtable
        // rejects a null value.
        if (element != null) {
            eventData.put("element", element);
        }
        bfgReporting.sharedInstance().logBfgCustomEvent(AUTH_FLOW_EVENT, eventData);
    }
}
