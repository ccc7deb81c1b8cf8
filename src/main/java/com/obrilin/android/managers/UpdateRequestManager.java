/*
 * Starts a background download of branding data for a BRANDING command.
 */
package com.obrilin.android.managers;

import android.content.Context;

import com.obrilin.android.tasks.BrandingDownloadTask;
import com.obrilin.android.utils.HttpUtils;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

public class UpdateRequestManager {
	public static void downloadBranding(JSONObject command, Context context) {
		// A command without "lastUpdate" passes 0 as the timestamp to the download task.
		HttpPost request = HttpUtils.createRequestForUrl("/get/branding/?layoutVersion=LAYOUT_2", context, false);
        (new BrandingDownloadTask(context)).execute(request, command.optLong("lastUpdate", 0));
	}
}
