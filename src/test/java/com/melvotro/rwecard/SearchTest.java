/*
 * Tests for the search screen. Typing replaces the favorites grid with suggestions. An offer
 * suggestion opens its detail screen directly, while a place suggestion fetches results first and
 * then opens the results screen. Without a location fix, the grid shows a placeholder and a hint,
 * and the screen keeps a location listener until it is destroyed. With a fix and a shadowed
 * geocoder, the first grid cell shows the street address, and a stored favorite follows it.
 */
package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvotro.rwecard.adapters.FavoritesDatabaseAdapter;
import com.melvotro.rwecard.models.FavoriteItem;
import com.melvotro.rwecard.models.SuggestionItem;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class SearchTest extends AppTestBase {

    /** The device's geocoder, answering one street address. */
    @Implements(Geocoder.class)
    public static class StreetGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            address.setAddressLine(0, "Betenstr. 1");
            address.setAddressLine(1, "44137 Dortmund");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void typingListsSuggestionsThatOpenOfferOrResults() throws Exception {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        ListView suggestions = search.findViewById(R.id.suggestionList);
        GridView grid = search.findViewById(R.id.favoriteGrid);

        EditText field = search.findViewById(R.id.searchField);
        // The grid hides as soon as text is entered. "bochumx" brings no suggestions once settled.
        field.setText("bochumx");
        assertEquals(View.GONE, grid.getVisibility());
        settle();
        assertEquals(0, suggestions.getAdapter().getCount());
        // deleting a character fetches the suggestions for the text that remains
        field.getText().delete(6, 7);
        assertEquals(View.GONE, grid.getVisibility());
        settle();
        assertEquals(4, suggestions.getAdapter().getCount());
        SuggestionItem place = (SuggestionItem) suggestions.getAdapter().getItem(0);
        assertEquals("Bochum", place.getTitle());
        // Type id 2 marks a place and gets the location icon. The second row, an offer, gets the
        // search icon.
        assertEquals(Integer.valueOf(2), place.getTypeId());
        assertEquals(R.drawable.sugg_icon_location, iconOf(suggestions, 0));
        assertEquals(R.drawable.sugg_icon_search, iconOf(suggestions, 1));

        // An offer suggestion starts the detail screen at once, passing its id, title,
        // coordinates, city, street and the sharing flag.
        shadowOf(suggestions).performItemClick(1);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(AngebotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("http://www.cardportal.example/angebote/8.html?v=2&app=stadtkarte", detail.getStringExtra("url"));
        assertEquals("8", detail.getStringExtra("angebotId"));
        assertEquals("Kaffeehaus Bochum", detail.getStringExtra("angebotTitle"));
        assertEquals(51.4818, detail.getDoubleExtra("angebotLatitude", 0), 1e-9);
        assertEquals("http://www.cardportal.example/api/angebot/8.json", detail.getStringExtra("jsonurl"));
        assertEquals("Bochum", detail.getStringExtra("angebotOrt"));
        assertEquals("Kortumstr. 10", detail.getStringExtra("angebotAddress"));
        assertTrue(detail.getBooleanExtra("angebotSharing", false));

        // A place suggestion starts nothing until its results have been fetched. The fetch brings
        // 13 offers, with the Bochum café first.
        shadowOf(suggestions).performItemClick(0);
        settle();
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        JSONArray offers = new JSONArray(results.getStringExtra("data"));
        assertEquals(13, offers.length());
        assertEquals("Kaffeehaus Bochum", offers.getJSONObject(0).getString("title"));

        ((EditText) search.findViewById(R.id.searchField)).setText("");
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, suggestions.getVisibility());
    }

    @Test
    public void gridWithoutLocationOrFavoritesShowsPlaceholderAndHint() {
        // GPS is enabled but no permission is granted and no last location is set, so no fix is
        // available.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        GridView grid = controller.get().findViewById(R.id.favoriteGrid);
        assertEquals(2, grid.getAdapter().getCount());
        // With no fix and no favorites, the grid holds an "eigene Position" placeholder and a
        // type-2 hint cell.
        assertEquals("eigene Position", ((FavoriteItem) grid.getAdapter().getItem(0)).getText());
        assertEquals(Integer.valueOf(2), ((FavoriteItem) grid.getAdapter().getItem(1)).getTypeId());
        // without a fix the screen keeps asking for one, until it is closed
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        controller.destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    @Config(shadows = StreetGeocoder.class)
    public void gridShowsOwnPositionAndFavoritesThatOpenTheirScreens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A granted permission and a last known position at Dortmund's centre give the screen a
        // fix as soon as it opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5136);
        here.setLongitude(7.4653);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The favorite is stored and the store closed before the activity opens, so the grid finds
        // it when it loads.
        FavoritesDatabaseAdapter store = new FavoritesDatabaseAdapter(app).open();
        store.createFavorite("4", "", "", "Dortmund", "51.5159", "7.47", "Museum am Ostwall", "", "", "Ostwall 7", "",
                "http://www.cardportal.example/angebote/4.html");
        store.close();

        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        GridView grid = search.findViewById(R.id.favoriteGrid);
        settle();
        assertEquals(2, grid.getAdapter().getCount());
        // The geocoder's two address lines are joined with ", ".
        assertEquals("Betenstr. 1, 44137 Dortmund", ((FavoriteItem) grid.getAdapter().getItem(0)).getText());
        assertEquals("Museum am Ostwall", ((FavoriteItem) grid.getAdapter().getItem(1)).getText());
        assertEquals(R.drawable.sugg_icon_favorit, iconOf(grid, 1));

        // A favorite opens its detail screen with the street stored for it.
        shadowOf(grid).performItemClick(1);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(AngebotDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("4", detail.getStringExtra("angebotId"));
        assertEquals("Ostwall 7", detail.getStringExtra("angebotAddress"));

        // The own-position cell fetches results around the fix first. The first offer returned is
        // the Brauhaus.
        shadowOf(grid).performItemClick(0);
        settle();
        Intent results = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
        assertEquals("Brauhaus am Markt", new JSONArray(results.getStringExtra("data")).getJSONObject(0).getString("title"));
    }

    /**
     * Builds a fresh row for the position and returns the drawable resource its icon was created
     * from.
     */
    private static int iconOf(android.widget.AdapterView<?> list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return shadowOf(((ImageView) row.findViewById(R.id.imageIcon)).getDrawable()).getCreatedFromResId();
    }
}
