/*
 * Base activity that reports its lifecycle to bfgManager: create, start, resume, pause, stop and
 * finish. It passes activity results and back presses to any scene shown over the game. Between
 * onStart and onStop it holds a receiver for screen-on and screen-off broadcasts. The Rave flag is
 * only stored and read back here.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.SceneContextView;

import com.telvator.bfglib.bfgPush.bfgPushManager;

public class bfgActivity extends FragmentActivity {

    /**
     * Starts enabled; in this class only raveScenesEnabled reads it.
     */
    private boolean mRaveIsEnabled = true;
    private BroadcastReceiver mScreenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bfgManager.activityCreated(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // setIntent makes later getIntent calls return the new intent, not the launching one. Its
        // extras, which may be null, go to the push manager.
        setIntent(intent);

        Bundle bundle = intent.getExtras();

        bfgPushManager.reportPush(this, bundle);
    }

    @Override
    public void finish() {
        super.finish();
        bfgManager.activityFinished(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bfgManager.resume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        bfgManager.pause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // This pairs with the registration in onStart, so a receiver is held only while the
        // activity is started; each start creates a new receiver.
        unregisterReceiver(mScreenReceiver);
        bfgManager.stop(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bfgManager.start(this);
        // setup the screen receiver to let us know if the screen is on or off.
        IntentFilter screenStateFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenReceiver = new bfgScreenReceiver();
        registerReceiver(mScreenReceiver, screenStateFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result the game did not take may be the top scene's, such as its picture picker's.
        SceneContextView scene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        if (scene != null) {
            scene.getSceneContext().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // A scene over the game takes the back key itself.
        SceneContextView scene = MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
        if (scene != null) {
            scene.getSceneContext().onBackPressed();
            return;
        }
        super.onBackPressed();
        // The finish is reported only when no scene took the key, and only after the default
        // handling.
        bfgManager.activityFinished(this);
    }


    public void setEnableRave(boolean enabled){
        mRaveIsEnabled = enabled;
    }

    public boolean raveScenesEnabled() {
        return mRaveIsEnabled;
    }
}
