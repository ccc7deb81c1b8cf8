package com.obrilin.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obrilin.android.managers.FileManager;
import com.obrilin.android.resources.Config;
import com.obrilin.android.resources.UpdateStatusManager;
import com.obrilin.android.services.LicenseService;
import com.obrilin.android.testsupport.Host;
import com.obrilin.android.testsupport.StandIn;
import com.obrilin.android.testsupport.SampleContent;
import com.obrilin.docunet.R;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import standin.BillingService;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Path and query the registration screen adds to the usernet URL. Loaded URLs are compared
     * against a base URL followed by this value.
     */
    private static final String PAGE = "/mobile/device/register?clientType=android&product=docunet";

    @Rule
    public StandIn standIn = new StandIn(null);

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fetched in each test, because Robolectric gives every test its own application and app
        // directories.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * getDir creates the "DocuNet" directory if it is missing, so the returned path can be written
     * or checked before the app has touched it.
     */
    private File docunetFile(String name) {
        return new File(app.getDir("DocuNet", Context.MODE_APPEND), name);
    }

    /** An end point cached by an earlier successful licence check. */
    private void cacheEndPoint() throws IOException {
        // Written before the licence service runs so that the run finds an end point and goes on
        // to the update check instead of opening registration.
        FileUtils.writeStringToFile(docunetFile("docunet-mobileendpoint"), standIn.server.httpUrl());
    }

    /** Runs the services the app started; the billing service's bind has no component to run. */
    /** Starts the app without an app id and opens the registration screen it asks for. */
    private WebAuthenticatorActivity openRegistration() {
        // With no app id set, starting the viewer queues an intent for the registration screen;
        // setup runs create, start and resume.
        DocunetViewerActivity main = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        // getNextStartedActivity removes the intent from the queue, so a second call opens a
        // second screen from the next queued intent.
        return Robolectric.buildActivity(WebAuthenticatorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private WebAuthenticatorActivity.JavascriptInterface js(WebAuthenticatorActivity auth) {
        // The bridge the authenticator's web view exposes to page script under the name "JS";
        // tests call its methods directly.
        return (WebAuthenticatorActivity.JavascriptInterface) shadowOf((WebView) auth.findViewById(R.id.authWebView)).getJavascriptInterface("JS");
    }

    /**
     * Drains the application's queue of started services up to the first LicenseService intent.
     * Intents before the match are consumed, and intents without a component are skipped.
     */
    private boolean licenceServiceStarted() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(LicenseService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refusedLicenceWithoutCachedEndPointOpensRegistration() {
        Config.getInstance().setAppId("device-1");
        DocunetViewerActivity main = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();
        // Setup alone opens nothing; registration waits until the licence service has run.
        assertNull(shadowOf(main).getNextStartedActivity());

        Host.runStartedServices();

        assertEquals(WebAuthenticatorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cachedEndPointStartsTheUpdateCheckAgainstIt() throws Exception {
        Config.getInstance().setAppId("device-1");
        // Cleared so that the assertion below can only pass if the update server was taken from
        // the cached end point.
        Config.getInstance().setUpdateServer(null);
        cacheEndPoint();
        DocunetViewerActivity main = Robolectric.buildActivity(DocunetViewerActivity.class).setup().get();

        Host.runStartedServices();

        assertEquals(standIn.server.httpUrl(), Config.getInstance().getUpdateServer());
        assertEquals(2, UpdateStatusManager.getInstance(app).getUpdatesCount());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void urlDialogSavesTheUrlAndReloadsThePage() throws Exception {
        WebAuthenticatorActivity auth = openRegistration();
        WebView web = (WebView) auth.findViewById(R.id.authWebView);
        assertEquals(standIn.server.httpUrl() + PAGE, shadowOf(web).getLastLoadedUrl());
        String other = standIn.server.httpUrl() + "usernet";

        // The cancel pass runs first so its checks still see the untouched default URL before the
        // OK pass saves a new one.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            auth.findViewById(R.id.authSettings).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            EditText url = (EditText) shadowOf(dialog).getView();
            // The dialog is prefilled with the current usernet URL; on the second pass it is still
            // the server URL because cancel saved nothing.
            assertEquals(Config.getInstance().getUsernetUrl(), url.getText().toString());
            // The surrounding spaces check trimming: the saved file and loaded URL below hold the
            // URL without them.
            url.setText(" " + other + " ");
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                assertEquals(standIn.server.httpUrl(), Config.getInstance().getUsernetUrl());
                assertFalse(docunetFile("docunet-userneturl").exists());
                assertEquals(standIn.server.httpUrl() + PAGE, shadowOf(web).getLastLoadedUrl());
            }
        }
        assertEquals(other, FileUtils.readFileToString(docunetFile("docunet-userneturl")));
        assertEquals(other + PAGE, shadowOf(web).getLastLoadedUrl());

        // A fresh screen loads the saved URL, which shows the setting is read back from its file
        // on start.
        WebView again = (WebView) openRegistration().findViewById(R.id.authWebView);
        assertEquals(other + PAGE, shadowOf(again).getLastLoadedUrl());
    }

    @Test
    public void freeRegistrationStoresTheDeviceAndChecksItsLicence() throws Exception {
        // An installed manual's directory exists before registering; free registration is expected
        // to remove it.
        File manual = new File(FileManager.getManualContentDirectory(app), "OPS");
        assertTrue(manual.mkdirs());
        WebAuthenticatorActivity auth = openRegistration();
        // From targetSdkVersion 17 the page's script reaches only the annotated methods.
        assertTrue(WebAuthenticatorActivity.JavascriptInterface.class.getMethod("updateAppData", String.class, String.class, String.class)
                .isAnnotationPresent(android.webkit.JavascriptInterface.class));

        // FREE registration stores the id and key in files and in Config at once, before any
        // licence result.
        js(auth).updateAppData("device-2", "key-2", "FREE");

        assertFalse(manual.exists());
        assertEquals("device-2", FileUtils.readFileToString(docunetFile("docunet-appid")));
        assertEquals("key-2", FileUtils.readFileToString(docunetFile("docunet-appkey")));
        assertEquals("device-2", Config.getInstance().getAppId());
        Host.runStartedServices();
        // With no end point cached, the licence run only shows this toast, and the registration
        // screen stays open.
        assertEquals("Unable to find mobileEndPoint", ShadowToast.getTextOfLatestToast());
        assertFalse(auth.isFinishing());

        // Once an end point is cached, repeating the same call lets the licence run succeed, start
        // the viewer and finish this screen.
        cacheEndPoint();
        js(auth).updateAppData("device-2", "key-2", "FREE");
        Host.runStartedServices();
        assertEquals(DocunetViewerActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
    }

    private static String loadingText(WebAuthenticatorActivity auth) {
        return ((TextView) auth.findViewById(R.id.auth_loading_text)).getText().toString();
    }

    @Test
    public void aPageUnfinishedAfterTenSecondsIsStoppedWithAMessageOnTheMainThread() throws Exception {
        // The WebView of a current platform throws when called from another thread.
        app.getApplicationInfo().targetSdkVersion = 35;
        WebAuthenticatorActivity slow = openRegistration();
        WebAuthenticatorActivity finished = openRegistration();
        // Both screens report a page start at the same moment, so both ten-second timeouts begin
        // together.
        for (WebAuthenticatorActivity auth : new WebAuthenticatorActivity[] {slow, finished}) {
            WebView web = (WebView) auth.findViewById(R.id.authWebView);
            shadowOf(web).getWebViewClient().onPageStarted(web, standIn.server.httpUrl() + PAGE, null);
        }

        // Real time, half a second past the limit, so both timeouts have expired before the main
        // looper is idled below.
        Thread.sleep(10500);
        // This page finishes just as its ten seconds run out, before the main thread hears of it.
        WebView web = (WebView) finished.findViewById(R.id.authWebView);
        shadowOf(web).getWebViewClient().onPageFinished(web, standIn.server.httpUrl() + PAGE);
        // Idling runs the pending main-thread work: the unfinished page shows the error text,
        // while the page that finished keeps its loading text.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Could Not Load, Please Check the URL in Settings", loadingText(slow));
        assertEquals("Loading...", loadingText(finished));
    }

    /** The host's part: binds the billing stand-in for the store's bind intent. */
    private BillingService bindBilling() {
        BillingService billing = Robolectric.buildService(BillingService.class).create().get();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()), billing.onBind(bind));
        return billing;
    }

    @Test
    public void paidRegistrationWithoutPurchaseStartsTheBuyIntentAndDoesNotRegister() {
        bindBilling();
        WebAuthenticatorActivity auth = openRegistration();

        js(auth).updateAppData("device-2", "key-2", "PAID");

        // The buy flow was launched as an intent sender with request code 1001; the same code is
        // used to hand back the store's result.
        assertEquals(1001, shadowOf(auth).getLastIntentSenderRequest().requestCode);
        // The store screen is built from the intent queued on the application, not on the
        // authenticator.
        Activity store = Robolectric.buildActivity(BillingService.BuyActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals(1, shadowOf(store).getResultIntent().getIntExtra("RESPONSE_CODE", 0));
        shadowOf(auth).callOnActivityResult(1001, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        // A result without a purchase leaves no app id in memory or on disk and starts no licence
        // check.
        assertNull(Config.getInstance().getAppId());
        assertFalse(docunetFile("docunet-appid").exists());
        assertFalse(licenceServiceStarted());
    }

    @Test
    public void paidRegistrationRegistersWhenBoughtOrOwned() {
        BillingService billing = bindBilling();
        WebAuthenticatorActivity auth = openRegistration();

        js(auth).updateAppData("device-2", "key-2", "PAID");
        // A successful result carrying purchase data for the product registers the pending device
        // and starts a licence check.
        shadowOf(auth).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"com.obrilin.docunet.purchase\"}"));
        assertEquals("device-2", Config.getInstance().getAppId());
        assertTrue(licenceServiceStarted());

        // With the product already owned, the next PAID registration goes ahead without a new
        // purchase result.
        billing.markOwned("com.obrilin.docunet.purchase");
        js(auth).updateAppData("device-3", "key-3", "PAID");
        assertEquals("device-3", Config.getInstance().getAppId());
        assertTrue(licenceServiceStarted());
    }
}
