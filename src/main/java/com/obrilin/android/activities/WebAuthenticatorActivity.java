/*
 * Shows a registration web page, reads the device id, key and access level from it through a
 * JavaScript bridge, and then registers the device. When the page reports paid access, the in-app
 * billing service bound in onCreate is asked whether the purchase item is owned. If it is not
 * owned, a buy flow starts and registration waits for its result in onActivityResult. Registration
 * clears downloaded manual content, stores the id and key, and starts LicenseService with a
 * Messenger that points back to endPointHandler. That handler saves the returned server and opens
 * the viewer, or shows a toast.
 */
package com.obrilin.android.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.util.AndroidRuntimeException;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.obrilin.android.VAFragmentActivity;
import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.services.LicenseService;
import com.obrilin.android.view.UserNetURLDialogFragment;
import com.obrilin.docunet.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAuthenticatorActivity extends VAFragmentActivity implements UserNetURLDialogFragment.UserNetURLDialogUpdated {

    /**
     * Milliseconds a page may take between onPageStarted and onPageFinished before the watchdog
     * stops it and shows the error text.
     */
    private final int TIMEOUT = 10000;
    /**
     * Product id looked for among owned purchases and requested in the buy flow; onActivityResult
     * compares the returned productId with it, ignoring case.
     */
    private static final String PURCHASE_CODE = "com.obrilin.docunet.purchase";
    private IInAppBillingService billingService;
    /**
     * Keeps billingService in step with the binding: it is set when the service connects and
     * cleared when it drops. Any call made before the connection completes sees null.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };
    /**
     * Held across the buy flow, because onActivityResult receives only the purchase data and needs
     * these values to register afterwards.
     */
    private String appId;
    private String appKey;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_authenticator);

        // The binding completes asynchronously, so billingService stays null until
        // onServiceConnected runs.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);


        // Opens the URL settings dialog; this activity implements the dialog's callback, so a
        // positive answer reloads the page.
        Button button = (Button) findViewById(R.id.authSettings);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment dialog = new UserNetURLDialogFragment();
                dialog.show(getSupportFragmentManager(), "UserNetURLDialogFragment");
            }
        });


        webView = (WebView) findViewById(R.id.authWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Registered under the name "JS", which is the name the script in onPageFinished calls as
        // window.JS.updateAppData.
        webView.addJavascriptInterface(new JavascriptInterface(), "JS");
        webView.setWebViewClient(new WebViewClient() {
            // timeout is volatile because the watchdog thread reads it while the UI thread writes
            // it. errorPage marks a load that the watchdog stopped, so its later onPageFinished
            // does not run the script.
            private volatile boolean timeout = true;
            private boolean errorPage = false;

            @Override
            public void onPageFinished(WebView view, String url) {
                timeout = false;
                super.onPageFinished(view, url);
                // A failed load is detected by matching the title of the WebView's built-in error
                // page.
                if ("Web page not available".equalsIgnoreCase(view.getTitle())) {
                    setLoadingText("Could Not Load, Please Check the URL in Settings");
                } else if(view.getTitle() != null && view.getTitle().length() > 0 && !errorPage) {
                    view.loadUrl("javascript:window.JS.updateAppData(document.getElementById('deviceId').value, document.getElementById('deviceKey').value, document.getElementById('deviceAccess') ? document.getElementById('deviceAccess').value : 'FREE')");

                    // The overlay is hidden only on this path; the error paths leave it visible so
                    // the message stays on screen.
                    findViewById(R.id.auth_loading_view).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageStarted(final WebView view, String url, Bitmap favicon) {
                // Both flags are reset for each load, so a previous page's state does not carry
                // over.
                timeout = true;
                errorPage = false;
                super.onPageStarted(view, url, favicon);
                setLoadingText("Loading...");
                findViewById(R.id.auth_loading_view).setVisibility(View.VISIBLE);

                if (url.contains("forgotten-password")) {
                    // Resets the web view to the registration page and opens the site in the browser.
                    view.loadUrl(Config.getInstance().getUsernetUrl() + "/mobile/device/register?clientType=android&product=docunet");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Config.getInstance().getUsernetUrl()));
                    startActivity(browserIntent);
                } else {
                    // Each load that is not redirected gets its own watchdog that sleeps TIMEOUT;
                    // an interrupt only ends the sleep early. The flag is then checked again on
                    // the UI thread before the page is stopped.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(TIMEOUT);
                            } catch (InterruptedException e) {
                            }

                            if (timeout) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again here: the page may have finished meanwhile.
                                        if (timeout) {
                                            // Set before stopLoading, so a finish callback that
                                            // stopping may trigger skips reading the page fields.
                                            errorPage = true;
                                            view.stopLoading();
                                            setLoadingText("Could Not Load, Please Check the URL in Settings");
                                        }
                                    }
                                });

                            }
                        }
                    }).start();
                }
            }

        });
        // The address is rebuilt from Config on each load, so a URL changed in settings takes
        // effect on the next load.
        webView.loadUrl(Config.getInstance().getUsernetUrl() + "/mobile/device/register?clientType=android&product=docunet");

    }

    private void setLoadingText(String text) {
        TextView textView = (TextView) findViewById(R.id.auth_loading_text);
        textView.setText(text);
    }

    /**
     * Called by the settings dialog; the reload rereads the base URL from Config, so it uses
     * whatever value Config now holds.
     */
    @Override
    public void positiveButtonClicked() {
        // reload the webpage
        webView.loadUrl(Config.getInstance().getUsernetUrl() + "/mobile/device/register?clientType=android&product=docunet");
    }

    /**
     * A cancelled dialog changes nothing, so there is nothing to do.
     */
    @Override
    public void negativeButtonClicked() {
    }

    class JavascriptInterface {
        @android.webkit.JavascriptInterface
        public void updateAppData(String appId, String appKey, String pay) {
            try {


                // Nothing happens unless both the id and the key are present. A pay value of
                // "PAID" in any case starts the ownership check; any other value, including null,
                // registers at once.
                if (appId != null && appKey != null) {
                    if (pay != null && pay.equalsIgnoreCase("PAID")) {
                        // Queries owned "inapp" items with billing API version 3; only response
                        // code 0 goes on to the owned-item check, and any other code ends the call
                        // without registering.
                        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);
                        int responseCode = ownedItems.getInt("RESPONSE_CODE");
                        if (responseCode == 0) {
                            ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            if (ownedSkus.contains(PURCHASE_CODE)) {
                                register(appId, appKey);
                            } else {
                                // Saved before the buy flow starts, because the result comes back
                                // in onActivityResult without these values.
                                WebAuthenticatorActivity.this.appId = appId;
                                WebAuthenticatorActivity.this.appKey = appKey;
                                Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), PURCHASE_CODE, "inapp", "app_purchase");
                                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                                // Request code 1001 is the value onActivityResult matches to
                                // recognise the purchase result.
                                startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                            }
                        }
                    } else {
                        register(appId, appKey);
                    }
                }

            } catch (RemoteException e) {
                // Billing and intent-sender failures are rethrown unchecked, since this bridge
                // method cannot declare checked exceptions to its script caller.
                throw new AndroidRuntimeException(e);
            } catch (IntentSender.SendIntentException e) {
                throw new AndroidRuntimeException(e);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // billingService is non-null only while the connection is live, so it decides whether to
        // unbind.
        if (billingService != null) {
            unbindService(serviceConnection);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase data is JSON, and registration runs only when the result is OK and its
        // productId matches PURCHASE_CODE. Cancelled or other results leave the device
        // unregistered.
        if (requestCode == 1001) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String item = jo.getString("productId");

                    if (item.equalsIgnoreCase(PURCHASE_CODE)) {
                        register(appId, appKey);
                    }
                } catch (JSONException e) {
                    throw new AndroidRuntimeException(e);
                }
            }

        }
        // super is called for every request code, including 1001.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs in a fixed order: old manual content is deleted first, then the key and the id are
     * stored, and only then is LicenseService started. This way the service and the viewer never
     * see content from an earlier registration.
     */
    private void register(String appId, String appKey) {
        try {
            FileUtils.deleteDirectory(FileManager.getManualContentDirectory(getApplicationContext()));

            Config.getInstance().setAppKey(appKey, getApplicationContext());

            // The id is written to a file in the app's private "DocuNet" directory; the file is
            // created if it is missing, and each call writes the id to it.
            File appIdDataDir = new File(getDir("DocuNet", Context.MODE_APPEND), "docunet-appid");
            try {
                if (appIdDataDir.exists() || appIdDataDir.createNewFile()) {
                    FileUtils.writeStringToFile(appIdDataDir, appId);
                }
            } catch (IOException e) {
                throw new AndroidRuntimeException(e);
            }

            Config.getInstance().setAppId(appId);

            Intent i = new Intent(getApplicationContext(), LicenseService.class);
            // The Messenger wraps endPointHandler so that LicenseService can reply; the handler
            // runs on the main thread, where it was created.
            Messenger messenger = new Messenger(endPointHandler);
            i.putExtra("MESSENGER", messenger);
            startService(i);
        } catch (IOException e) {
            throw new AndroidRuntimeException(e);
        }
    }

    private Handler endPointHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When arg1 is 101, obj carries the server string, which is saved before the viewer
            // opens and this activity finishes; any other arg1 shows a toast and keeps the
            // activity open.
            if (msg.arg1 == 101) {
                String server = (String) msg.obj;
                Config.getInstance().setUpdateServer(server);

                Intent i = new Intent(getApplicationContext(), DocunetViewerActivity.class);
                startActivity(i);
                finish();
            } else {
                Toast.makeText(WebAuthenticatorActivity.this, "Unable to find mobileEndPoint", Toast.LENGTH_LONG).show();
            }
        }
    };

}
