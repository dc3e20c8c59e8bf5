/*
 * Tests for the search results screen. The data comes from asking the API around Dortmund's centre
 * through the search screen's own list URL and parser; that JSON is then passed as the "data"
 * extra. The list alternates segment headers with their offers. The radius bar and category
 * toggles refilter both the list and the map. Category choices outlast the activity, so a new
 * instance opened with the same data shows them. Three buttons each show one panel, and every
 * offer gets a map marker whose info window opens its page.
 */
package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.melvotro.rwecard.models.AngebotItem;
import com.melvotro.rwecard.parser.ApiDataParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ResultsTest extends AppTestBase {

    /**
     * With the default radius, each of the seven segment headers is followed by exactly one offer,
     * for seven offers in all.
     */
    private static final List<String> NEAR_DORTMUND = Arrays.asList(
            "Freizeiteinrichtungen", "Zoo Dortmund", "Sport & Wellness", "Westfalenbad & Sauna",
            "Bühnen & Kinos", "Kino im U", "Museen", "Museum am Ostwall", "Ausgehen", "Brauhaus am Markt",
            "Events", "Stadtfest Dortmund", "Dienstleistungen", "Reinigung Schmidt");

    private String data;

    /** The results around Dortmund's centre, asked for as the search screen asks. */
    @Before
    public void fetchResults() {
        SearchActivity search = Robolectric.setupActivity(SearchActivity.class);
        // The third argument is left empty, and the fetch runs once before each test, so every
        // test works from the same response.
        data = new ApiDataParser(search.getUrlForList(51.5136, 7.4653, ""), search).getData();
    }

    /**
     * Each call builds a new activity from the same data. Settings stored by an earlier instance
     * therefore appear in the next one.
     */
    private SearchResultActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("data", data);
        return Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
    }

    @Test
    public void listGroupsNearOffersUnderSegmentsAndOpensThem() {
        SearchResultActivity results = open();
        ListView list = results.findViewById(R.id.angeboteList);
        assertEquals(NEAR_DORTMUND, titles(list));
        View zoo = list.getAdapter().getView(1, null, list);
        assertEquals("Entfernung: 5 km", ((TextView) zoo.findViewById(R.id.textViewDistance)).getText().toString());

        // Position 0 is a header and starts nothing. Position 9 is "Brauhaus am Markt", offer id
        // 5.
        shadowOf(list).performItemClick(0);
        assertEquals(null, shadowOf(results).getNextStartedActivity());
        shadowOf(list).performItemClick(9);
        Intent detail = shadowOf(results).getNextStartedActivity();
        assertEquals(AngebotDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The page URL carries "?v=2&app=stadtkarte". The API URL in "jsonurl" is built from the
        // same id.
        assertEquals("http://www.cardportal.example/angebote/5.html?v=2&app=stadtkarte", detail.getStringExtra("url"));
        assertEquals("5", detail.getStringExtra("angebotId"));
        assertEquals(7.466, detail.getDoubleExtra("angebotLongitude", 0), 1e-9);
        assertEquals("Betenstr. 1", detail.getStringExtra("angebotAddress"));
        assertTrue(detail.getBooleanExtra("angebotSharing", false));
        assertEquals("http://www.cardportal.example/api/angebot/5.json", detail.getStringExtra("jsonurl"));

        results.findViewById(R.id.searchField).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(results).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void radiusBarRefiltersListAndMap() {
        SearchResultActivity results = open();
        SeekBar radius = results.findViewById(R.id.radiusBar);
        radius.setProgress(100);
        // setProgress alone does not run the refilter. The stop-tracking callback is called by
        // hand, as it would be when a drag is released.
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        assertEquals("100km", ((TextView) results.findViewById(R.id.radiusValue)).getText().toString());
        List<String> all = titles(results.findViewById(R.id.angeboteList));
        // At 100 km the list has 22 rows but the map has 13 markers, one per offer. The other 9
        // rows are headers.
        assertEquals(22, all.size());
        // Bochum's café is the only other offer that joins the Ausgehen segment.
        assertEquals(Arrays.asList("Kaffeehaus Bochum"), all.subList(all.indexOf("Brauhaus am Markt") + 1, all.indexOf("Events")));
        assertEquals(13, map(results).getMarkers().size());

        // At 1 km only the stage, museum, going-out and event segments keep an offer.
        radius.setProgress(1);
        shadowOf(radius).getOnSeekBarChangeListener().onStopTrackingTouch(radius);
        assertEquals(Arrays.asList("Bühnen & Kinos", "Kino im U", "Museen", "Museum am Ostwall", "Ausgehen",
                "Brauhaus am Markt", "Events", "Stadtfest Dortmund"), titles(results.findViewById(R.id.angeboteList)));
    }

    @Test
    public void categoryTogglesAreKeptAndAllRestoresThem() {
        SearchResultActivity results = open();
        // Each click switches a category off, hides its check mark and removes its header and
        // offer. With two of seven offers gone, five markers remain.
        results.findViewById(R.id.categoryAusgehen).performClick();
        results.findViewById(R.id.categoryEvents).performClick();
        assertEquals(View.GONE, results.findViewById(R.id.imageCheckAusgehen).getVisibility());
        List<String> without = new ArrayList<String>(NEAR_DORTMUND);
        without.removeAll(Arrays.asList("Ausgehen", "Brauhaus am Markt", "Events", "Stadtfest Dortmund"));
        assertEquals(without, titles(results.findViewById(R.id.angeboteList)));
        assertEquals(5, map(results).getMarkers().size());

        // A new instance shows the same two categories off, so the choice is stored outside the
        // activity.
        SearchResultActivity reopened = open();
        assertEquals(without, titles(reopened.findViewById(R.id.angeboteList)));
        assertEquals(View.GONE, reopened.findViewById(R.id.imageCheckEvents).getVisibility());

        // "All" switches every category back on, and the stored choice follows: a third instance
        // at the end shows the full list.
        reopened.findViewById(R.id.categoryAll).performClick();
        assertEquals(NEAR_DORTMUND, titles(reopened.findViewById(R.id.angeboteList)));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.imageCheckAusgehen).getVisibility());
        assertEquals(NEAR_DORTMUND, titles(open().findViewById(R.id.angeboteList)));
    }

    @Test
    public void panelButtonsShowOnePanelEach() {
        SearchResultActivity results = open();
        View list = results.findViewById(R.id.angeboteList), map = results.findViewById(R.id.layoutMap),
                categories = results.findViewById(R.id.layoutCategories);
        View listButton = results.findViewById(R.id.btnShowList), mapButton = results.findViewById(R.id.btnShowMap),
                categoriesButton = results.findViewById(R.id.btnSetupCategories);

        // After each button click exactly one panel is visible, and only its own button is
        // selected.
        mapButton.performClick();
        assertPanels(new View[] {list, map, categories}, new View[] {listButton, mapButton, categoriesButton}, 1);
        categoriesButton.performClick();
        assertPanels(new View[] {list, map, categories}, new View[] {listButton, mapButton, categoriesButton}, 2);
        listButton.performClick();
        assertPanels(new View[] {list, map, categories}, new View[] {listButton, mapButton, categoriesButton}, 0);
    }

    @Test
    public void mapHoldsAMarkerPerOfferWhoseInfoWindowOpensThePage() {
        SearchResultActivity results = open();
        GoogleMap map = map(results);
        // Seven markers match the seven offers in the default list. Headers get none. Markers
        // follow list order, so the zoo is first and the Brauhaus, under Ausgehen, is fifth.
        assertEquals(7, map.getMarkers().size());
        Marker zoo = map.getMarkers().get(0);
        assertEquals("Zoo Dortmund", zoo.getTitle());
        assertEquals(51.4725, zoo.getPosition().latitude, 1e-9);
        // The marker icon follows the offer's segment: leisure uses marker_spiel_spass, going out
        // uses marker_essen_trinken.
        assertEquals(R.drawable.marker_spiel_spass, zoo.getIcon().resourceId);
        assertEquals(R.drawable.marker_essen_trinken, map.getMarkers().get(4).getIcon().resourceId);
        assertTrue(map.isMyLocationEnabled());

        results.findViewById(R.id.btnShowMap).performClick();
        // The camera is fitted to the markers only after the map panel is shown and 100 ms have
        // passed. The zoo, at 51.4725, is the southern edge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(map.getCamera().bounds);
        assertEquals(51.5300, map.getCamera().bounds.northeast.latitude, 1e-9);
        assertEquals(51.4725, map.getCamera().bounds.southwest.latitude, 1e-9);

        // An info window click opens the plain WebActivity rather than the detail screen, with the
        // same URL parameters.
        map.getOnInfoWindowClickListener().onInfoWindowClick(zoo);
        Intent page = shadowOf(results).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.cardportal.example/angebote/1.html?v=2&app=stadtkarte", page.getStringExtra("url"));
    }

    /**
     * Panels and buttons must be passed in the same order, so that index i pairs a panel with its
     * button.
     */
    private static void assertPanels(View[] panels, View[] buttons, int shown) {
        for (int i = 0; i < panels.length; i++) {
            assertEquals(i == shown ? View.VISIBLE : View.GONE, panels[i].getVisibility());
            assertEquals(i == shown, buttons[i].isSelected());
        }
    }

    /**
     * The map comes from the fragment with id angeboteMap inside the results activity.
     */
    private static GoogleMap map(SearchResultActivity results) {
        return ((SupportMapFragment) results.getSupportFragmentManager().findFragmentById(R.id.angeboteMap)).getMap();
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((AngebotItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }
}
