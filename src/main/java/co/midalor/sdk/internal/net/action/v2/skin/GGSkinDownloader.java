/*
 * Fetches a skin archive with a GET through a shared Volley queue and writes the bytes to
 * resources.zip in the app's private files directory. It then broadcasts the DOWNLOAD_COMPLETE
 * action with that file's full path, the action and key GGSkinDownloadResultBroadcastReceiver
 * checks for. Failures on either path are only logged.
 */
package co.midalor.sdk.internal.net.action.v2.skin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.FileOutputStream;

public class GGSkinDownloader {
	private static final String TAG = GGSkinDownloader.class.getSimpleName();

	private static final String SKIN_FILE_NAME = "resources.zip";

	private static RequestQueue sRequestQueue;

	public void downloadSkin(final Context context, final Uri uri) {
		ByteArrayRequest byteArrayRequest = new ByteArrayRequest(Request.Method.GET, uri.toString(),
				new Listener<byte[]>() {

					@Override
					public void onResponse(byte[] response) {

						// A null body writes nothing and sends no broadcast.
						if (null != response) {
							try {
								// Each download overwrites the same file, so only the latest skin
								// is kept.
								FileOutputStream outputStream = context.openFileOutput(SKIN_FILE_NAME,
										Context.MODE_PRIVATE);
								// The finally closes the stream even when the write fails; the
								// catch below then logs and skips the broadcast.
								try {
									outputStream.write(response);
								} finally {
									outputStream.close();
								}

								Intent intent = new Intent();
								intent.setAction("co.midalor.sdk.net.action.DOWNLOAD_COMPLETE");
								Bundle bundle = new Bundle();
								// The path is built from getFilesDir, the directory openFileOutput
								// wrote into.
								bundle.putString("gg_skin_file_path_bundle_key", context.getFilesDir() + "/"
										+ SKIN_FILE_NAME);
								intent.putExtras(bundle);
								context.sendBroadcast(intent);
							} catch (Exception e) {
								Log.e(TAG, "Exception downloading " + uri.toString() + ": " + e.getLocalizedMessage());
							}
						}
					}
				}, new ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "VolleyError downloading " + uri.toString() + ": " + error.getLocalizedMessage());
					}

				});

		
		// One request queue serves every call, made on the first one with the application context
		// so it does not hold the caller.
		if (sRequestQueue == null) {
			sRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack());
		}
		sRequestQueue.add(byteArrayRequest);
	}
}
