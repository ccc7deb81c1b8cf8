package com.obrilin.android.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.obrilin.android.db.MasterDataSource;
import com.obrilin.android.resources.Config;
import com.obrilin.android.services.HmacGeneration;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds the signed requests to the update server that Config names.
 */
public class HttpUtils {

    /**
     * A client for the http update server. Its connection manager names the http socket factory
     * alone: HttpClient's default TLS set-up clashes with the platform's legacy org.apache.http
     * classes.
     */
    public static HttpClient getNewHttpClient() {
        return HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .build();
    }

    public static HttpPost createRequestForUrl(String path, Context context) {
        return createRequestForUrl(path, context, true);
    }

    /**
     * A POST to the update server plus path, signed as LicenseService signs its request, with the
     * default params as its form body. Null while the update server or the app id is unset.
     */
    public static HttpPost createRequestForUrl(String path, Context context, boolean includeManuals) {
        Config config = Config.getInstance();
        if (config.getUpdateServer() == null || config.getAppId() == null || config.getAppId().length() == 0) {
            return null;
        }
        String url = config.getUpdateServer() + path;
        HttpPost request = new HttpPost(url);
        try {
            String date = new SimpleDateFormat("dd-MM-yyyy, HH:mm:ss").format(new Date());
            request.setHeader("Accept", "application/json");
            request.setHeader("VA-DEVICE-ID", config.getAppId());
            request.setHeader("VA-Date", date);
            String hmac = HmacGeneration.generateHmac(url, date, context);
            if (hmac != null) {
                request.setHeader("VA-HMAC", hmac);
            }
            request.setHeader("X-VA-CLIENT-TYPE", "Android");
            request.setEntity(new UrlEncodedFormEntity(getDefaultParams(context, includeManuals), "UTF-8"));
        } catch (Exception e) {
            Crashlytics.logException(e);
            return null;
        }
        return request;
    }

    /**
     * The app id, and with includeManuals the installed manuals as MasterDataSource lists them.
     */
    public static List<NameValuePair> getDefaultParams(Context context, boolean includeManuals) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appId", Config.getInstance().getAppId()));
        if (includeManuals) {
            MasterDataSource db = new MasterDataSource(context);
            db.open();
            try {
                params.add(new BasicNameValuePair("manuals", db.getAllManualsJSON()));
            } finally {
                db.close();
            }
        }
        return params;
    }

    public static String getQuery(List<NameValuePair> params) {
        return URLEncodedUtils.format(params, "UTF-8");
    }
}
