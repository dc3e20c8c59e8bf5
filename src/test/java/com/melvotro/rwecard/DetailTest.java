/*
 * Tests AngebotDetailActivity under Robolectric, opening it each time with the intent built by
 * brauhaus. The tests cover the page load, the mail text before and after the offer data arrives,
 * the share overlay with the back key, the share-target gate, navigation, favourites as seen from
 * the search grid, the card button and the offline dialog. Background work waits on AppTestBase's
 * paused executor until settle is called, which is what lets the mail test compare both states.
 */
package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.melvotro.rwecard.models.FavoriteItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTestBase {

    /**
     * The detail screen must load this URL unchanged, and clicking the favourite in the search
     * grid must hand it on.
     */
    private static final String PAGE = "http://www.cardportal.example/angebote/5.html?v=2&app=stadtkarte";

    /** Offer 5 as the results list hands it on. */
    private static Intent brauhaus(boolean sharing) {
        // sharing becomes the angebotSharing extra; the share-target test passes false to check
        // that the entry is hidden.
        return new Intent(RuntimeEnvironment.getApplication(), AngebotDetailActivity.class)
                .putExtra("url", PAGE).putExtra("angebotId", "5").putExtra("angebotTitle", "Brauhaus am Markt")
                .putExtra("angebotLatitude", 51.5139).putExtra("angebotLongitude", 7.466)
                .putExtra("angebotOrt", "Dortmund").putExtra("angebotAddress", "Betenstr. 1")
                .putExtra("angebotSharing", sharing)
                .putExtra("jsonurl", "http://www.cardportal.example/api/angebot/5.json");
    }

    private static AngebotDetailActivity open(Intent intent) {
        // setup drives create, start and resume, so onCreate has already loaded the page and
        // queued its background work.
        return Robolectric.buildActivity(AngebotDetailActivity.class, intent).setup().get();
    }

    private static String mailText(AngebotDetailActivity detail) {
        // The mail entry starts a chooser. The mail intent is the chooser's EXTRA_INTENT, and its
        // EXTRA_TEXT is the body returned.
        detail.findViewById(R.id.overlayShareEmail).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void pageLoadsAndMailRecommendsTheOffersDetails() {
        AngebotDetailActivity detail = open(brauhaus(true));
        assertEquals(PAGE, shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
        String before = mailText(detail);
        // Before settle the offer's JSON has not been fetched, so partner and advantage are still
        // empty.
        assertTrue(before.contains("Brauhaus am Markt\nPartner: \nVorteil: \n"));

        // Running the queued fetch fills in the partner and advantage read from jsonurl.
        settle();
        String after = mailText(detail);
        assertTrue(after.contains("Brauhaus am Markt\nPartner: Brauhaus am Markt GmbH\nVorteil: Ein Getränk gratis zum Essen"));
        assertTrue(after.endsWith("\"Westfälische Küche\" am Alten Markt."));
    }

    @Test
    public void shareOverlayTogglesAndBackClosesItFirst() {
        AngebotDetailActivity detail = open(brauhaus(true));
        View overlay = detail.findViewById(R.id.overlay);
        detail.findViewById(R.id.btnShare).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        detail.findViewById(R.id.btnShare).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        detail.findViewById(R.id.btnShare).performClick();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(detail.findViewById(R.id.btnShare).isSelected() || detail.isFinishing());
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void facebookShareNeedsTheOffersConsentAndTheApp() {
        // With angebotSharing false the share entry is hidden as soon as the screen is created.
        assertEquals(View.GONE, open(brauhaus(false)).findViewById(R.id.overlayShareFacebook).getVisibility());

        AngebotDetailActivity detail = open(brauhaus(true));
        detail.findViewById(R.id.overlayShareFacebook).performClick();
        // With sharing allowed but no matching app installed, the click only shows the no_facebook
        // toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_facebook), ShadowToast.getTextOfLatestToast());

        // Registering an activity for text/plain ACTION_SEND under the expected package makes the
        // click start exactly that component.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.name = "com.facebook.composer.shareintent.ImplicitShareIntentHandler";
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        facebook.activityInfo.applicationInfo.packageName = "com.facebook.katana";
        shadowOf(detail.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        detail.findViewById(R.id.overlayShareFacebook).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(new ComponentName("com.facebook.katana", facebook.activityInfo.name), share.getComponent());
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void navigationNeedsAddressAndPlace() {
        AngebotDetailActivity detail = open(brauhaus(true));
        detail.findViewById(R.id.btnNavigate).performClick();
        // The navigation URI is built from the address and the place, separated by a space.
        assertEquals("google.navigation:q=Betenstr. 1 Dortmund", shadowOf(detail).getNextStartedActivity().getDataString());

        // Without an address the click shows a toast and starts nothing.
        AngebotDetailActivity noAddress = open(brauhaus(true).putExtra("angebotAddress", (String) null));
        noAddress.findViewById(R.id.btnNavigate).performClick();
        assertEquals("Navigation konnte nicht aktiviert werden", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(noAddress).getNextStartedActivity());
    }

    @Test
    public void favoriteIsStoredKeptAndListedInTheSearchGrid() {
        AngebotDetailActivity detail = open(brauhaus(true));
        View favorite = detail.findViewById(R.id.btnFavorite);
        assertFalse(favorite.isSelected());
        favorite.performClick();
        assertTrue(favorite.isSelected());
        // A freshly opened screen for the same offer shows the favourite as selected, so the state
        // is stored and not only kept in the view.
        assertTrue(open(brauhaus(true)).findViewById(R.id.btnFavorite).isSelected());

        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        GridView grid = search.findViewById(R.id.favoriteGrid);
        // The stored favourite is expected at grid position 1, after one leading cell.
        FavoriteItem listed = (FavoriteItem) grid.getAdapter().getItem(1);
        assertEquals("Brauhaus am Markt", listed.getText());
        shadowOf(grid).performItemClick(1);
        assertEquals(PAGE, shadowOf(search).getNextStartedActivity().getStringExtra("url"));

        // A second click removes the favourite, and this is again checked on a fresh screen.
        favorite.performClick();
        assertFalse(favorite.isSelected());
        assertFalse(open(brauhaus(true)).findViewById(R.id.btnFavorite).isSelected());
    }

    @Test
    public void cardButtonOpensTheStoredCardOrTheRegistration() {
        AngebotDetailActivity detail = open(brauhaus(true));
        // No card is stored yet in this test, so the button opens the registration.
        detail.findViewById(R.id.btnShowDigitalCard).performClick();
        assertEquals(DigiCardEditActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        String card = "{\"cardNumber\":\"1234 5678 9012\",\"cardFirstName\":\"Anna\",\"cardLastName\":\"Berg\"}";
        // Once a number and both names are stored through localData, the next screen opens the
        // card and passes the stored text as data.
        AngebotDetailActivity.localData(detail, "set", card);
        AngebotDetailActivity withCard = open(brauhaus(true));
        withCard.findViewById(R.id.btnShowDigitalCard).performClick();
        Intent cardScreen = shadowOf(withCard).getNextStartedActivity();
        assertEquals(DigiCardWebActivity.class.getName(), cardScreen.getComponent().getClassName());
        assertEquals(card, cardScreen.getStringExtra("data"));
    }

    @Test
    public void offlineShowsTheRetryDialog() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the screen shows the retry dialog and loads no page.
        shadowOf(cm).setActiveNetworkInfo(null);
        AngebotDetailActivity detail = open(brauhaus(true));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(null, shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
