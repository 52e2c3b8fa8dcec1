/*
 * Starts PendingActionsSendingService for any broadcast that reaches this receiver, without
 * checking the intent's action, and swallows any exception from starting it.
 */
package co.midalor.sdk.internal.net.action.v2.pending;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PendingActionSendingBroadcastReceiver extends BroadcastReceiver {
  public void onReceive(Context context, Intent intent) {
    try {
      Intent serviceIntent = new Intent(context, PendingActionsSendingService.class);
      context.startService(serviceIntent);
    } catch (Exception e) {
    }
  }
}
