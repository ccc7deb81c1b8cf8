/*
 * Runs in the background for an Intent that carries a Messenger under "MESSENGER". It asks the
 * server for this device's details, stores the user, designator and build in shared preferences,
 * and sends the mobile end point back through the Messenger. A new end point is written to a
 * private file and to the server preference. If the lookup gives nothing, the last value saved in
 * that file is sent instead.
 */
package com.obrilin.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.obrilin.android.resources.Config;
import com.obrilin.android.utils.HttpUtils;
import com.obrilin.docunet.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LicenseService extends IntentService {

	public LicenseService() {
		super("LicenseService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Messenger msgr = (Messenger) intent.getExtras().get("MESSENGER");
		Message msg = Message.obtain();
		File dir = getDir("DocuNet", MODE_APPEND);
		File file = new File(dir, "docunet-mobileendpoint");
		String endPoint = getMobileEndPoint();
		// 101 = success, 102 = error
		msg.arg1 = 101;
		if (endPoint != null) {
			msg.obj = endPoint;
			try {
				// The file is created only when it is absent; if creation returns false, the write
				// is skipped but the preference below is still updated.
				if (file.exists() || file.createNewFile()) {
					FileUtils.writeStringToFile(file, endPoint);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(getString(R.string.prefs_key_server), endPoint);
			editor.commit();
		}
		else {
			// Fall back to the last cached end point
			if (file.exists()) {
				try {
					String data = FileUtils.readFileToString(file);
					msg.obj = data;
				}
				catch (IOException e) {
					e.printStackTrace();
					// A cache file that can't be read counts the same as having no end point.
					msg.arg1 = 102;
				}
			}
			else {
				msg.arg1 = 102;
			}
		}
		try {
			// The reply is sent in each outcome, including a failed lookup, so the caller is not
			// left waiting; a RemoteException is only logged.
			msgr.send(msg);
		}
		catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when deviceStatus is "no" in any letter case, or when the request, the JSON
	 * parsing or any field lookup throws; every exception is caught and logged here.
	 */
	private String getMobileEndPoint() {
		String endPoint = null;
		try {
			HttpClient client = HttpUtils.getNewHttpClient();
			String request = Config.getInstance().getUsernetUrl() + "/rest/device/details/" + Config.getInstance().getAppId() + "/docunet";
			HttpGet method = new HttpGet(request);
			method.setHeader("Accept", "application/json");
			method.setHeader("VA-DEVICE-ID", Config.getInstance().getAppId());
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss");
			// The same formatted string goes into the VA-Date header and into the HMAC input, so
			// the server can recompute the signature from the request URL and that header.
			String date = sdf.format(new Date());
			method.setHeader("VA-Date", date);
			String hmac = HmacGeneration.generateHmac(request, date, getApplicationContext());
			// Without an app key, the request is sent unsigned.
			if (hmac != null) {
				method.setHeader("VA-HMAC", hmac);
			}
			method.setHeader("X-VA-CLIENT-TYPE", "Android");

			method.setHeader("VA-AUTHEN-APP-ID", "com.obrilin.android.docunet");
			method.setHeader("VA-AUTHEN-VERSION-NUMBER", "3.0");
			method.setHeader("VA-AUTHEN-BUILD-NUMBER", "1");

			HttpResponse response = client.execute(method);
			String resposneString = EntityUtils.toString(response.getEntity());
			JSONObject obj = new JSONObject(resposneString);

			String status = obj.getString("deviceStatus");
			if (!status.equalsIgnoreCase("no")) {
				JSONObject licenceResponse = obj.getJSONObject("licenceResponse");
				String username = obj.getString("name");
				String designator = obj.getString("designator");
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(getString(R.string.prefs_key_user), username);
				editor.putString(getString(R.string.prefs_key_designator), designator);

				try {
					PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					// Stored as versionName followed by versionCode in brackets, e.g. "2.1 (14)";
					// a failed lookup only leaves the build preference unset.
					editor.putString(getString(R.string.prefs_key_build), info.versionName + " (" + info.versionCode + ")");
				}
				catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				editor.commit();
				// This is read after the commit, so the user and designator stay saved even when
				// mobileEndPoint is missing and null is returned.
				endPoint = licenceResponse.getString("mobileEndPoint");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return endPoint;
	}
}
