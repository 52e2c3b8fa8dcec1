/*
 * Turns the skin download's completion broadcast into a start request for
 * RaveSkinUnzippingService, copying the saved archive's path across under the same bundle key.
 * Intents with another action, no extras or an empty path are ignored.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import co.midalor.sdk.service.RaveSkinUnzippingService;

public class GGSkinDownloadResultBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction() != null && intent.getAction().equals(
				"co.midalor.sdk.net.action.DOWNLOAD_COMPLETE")
				&& intent.getExtras() != null) {
			
			
			String skinFilePath = intent.getExtras().getString(
					"gg_skin_file_path_bundle_key");
			
			// A missing key gives null and an empty path is also skipped, so the service only
			// starts when there is a path.
			if (!TextUtils.isEmpty(skinFilePath)) {
				
				Intent startSkinUnzippingIntent = new Intent(context,
						RaveSkinUnzippingService.class);
				Bundle bundle = new Bundle();
				bundle.putString("gg_skin_file_path_bundle_key",
						skinFilePath);
				startSkinUnzippingIntent.putExtras(bundle);
				
				// Only IllegalStateException is caught, so a refused start is dropped silently.
				try {
					context.startService(startSkinUnzippingIntent);
				} catch (IllegalStateException e) {
				}
			}
		}
	}
}
