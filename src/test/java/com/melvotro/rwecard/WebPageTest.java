package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class WebPageTest extends AppTestBase {

    private static final String PAGE = "http://www.cardportal.example/news/1.html";

    @Test
    public void webPageRoutesLinks() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, urlIntent(WebActivity.class, PAGE)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0231123456"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0231123456", dial.getDataString());

        client.shouldOverrideUrlLoading(webView, "http://www.cardportal.example/angebote.html?AngebotId=5");
        settle();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(AngebotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", detail.getStringExtra("angebotId"));
        assertEquals("Brauhaus am Markt", detail.getStringExtra("angebotTitle"));
        assertEquals(51.5139, detail.getDoubleExtra("angebotLatitude", 0), 1e-9);
        assertEquals(7.466, detail.getDoubleExtra("angebotLongitude", 0), 1e-9);
        assertTrue(detail.getBooleanExtra("angebotSharing", false));
        assertEquals("Betenstr. 1", detail.getStringExtra("angebotAddress"));
        assertEquals("http://www.cardportal.example/angebote/5.html?v=2&app=stadtkarte", detail.getStringExtra("url"));

        // a link with two offer ids opens both, and each lookup closes its own loading dialog
        client.onPageFinished(webView, PAGE);
        client.shouldOverrideUrlLoading(webView, "http://www.cardportal.example/angebote.html?AngebotId=5&AngebotId=1");
        settle();
        assertEquals("1", shadowOf(activity).getNextStartedActivity().getStringExtra("angebotId"));
        assertEquals("5", shadowOf(activity).getNextStartedActivity().getStringExtra("angebotId"));
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }

        // an offer id the server does not know opens nothing
        client.shouldOverrideUrlLoading(webView, "http://www.cardportal.example/angebote.html?AngebotId=999");
        settle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.shouldOverrideUrlLoading(webView, "https://www.example.org/partner?AngebotId=5");
        Intent extern = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExternWebActivity.class.getName(), extern.getComponent().getClassName());
        assertEquals("https://www.example.org/partner?AngebotId=5", extern.getStringExtra("url"));

        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.org"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webPageBackStepsThroughHistory() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, urlIntent(WebActivity.class, PAGE)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertBackStepsThroughHistoryThenFinishes(activity, webView);
    }

    @Test
    public void webPageOfflineOffersRetryAndClose() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, urlIntent(WebActivity.class, PAGE)).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Keine Verbindung", shadowOf(dialog).getTitle().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
        assertNull(shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl());

        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void externalPageShowsItsUrlAndStepsBack() {
        String url = "https://www.example.org/partner";
        ExternWebActivity activity = Robolectric.buildActivity(ExternWebActivity.class, urlIntent(ExternWebActivity.class, url)).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        // links stay in this WebView
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.example.org/more"));

        assertBackStepsThroughHistoryThenFinishes(activity, webView);
    }

    private static void assertBackStepsThroughHistoryThenFinishes(Activity activity, WebView webView) {
        shadowOf(webView).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    static Intent urlIntent(Class<?> screen, String url) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("url", url);
    }
}
