/*
 * Runs a prepared HttpPost off the main thread and hands the response body stream, together with
 * the second parameter, to BrandingInstallTask. doInBackground returns a two-element array holding
 * the content stream and params[1], or null when the request throws an IOException. onPostExecute
 * then starts the install task only for a non-null array.
 */
package com.obrilin.android.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.obrilin.android.utils.HttpUtils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class BrandingDownloadTask extends AsyncTask<Object, Void, Object[]> {

    private Context mContext;

    public BrandingDownloadTask(Context context) {
        this.mContext = context;
    }

    @Override
    protected Object[] doInBackground(Object... params) {
        final HttpClient httpClient = HttpUtils.getNewHttpClient();
        try {
            HttpResponse response = httpClient.execute((HttpPost) params[0]);

            // The stream is returned unread and left open, because the install task reads it to
            // write the branding file.
            Object[] returnObjects = {response.getEntity().getContent(), params[1]};

            return returnObjects;
        } catch (IOException e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object... params) {
        super.onPostExecute(params);

        // A failed request gives null, and nothing is installed.
        if (params != null)
            new BrandingInstallTask(this.mContext).execute(params);
    }
}
