/*
 * Unit tests for the app's helper classes and list adapters, run on the Robolectric application
 * context. They cover the HTML string helpers, how item models turn type and segment strings into
 * ids, how distances are formatted, the thumbnail download and the parameters added to navigation
 * URLs. For the adapters they cover distance filtering and segment sorting, the view type a header
 * keeps, and the row backgrounds and layouts chosen by position or type. Items built by the item
 * helper always have type "angebot". The helper sets only title, segment and distance.
 */
package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melvotro.rwecard.adapters.AngebotItemAdapter;
import com.melvotro.rwecard.adapters.NewsItemAdapter;
import com.melvotro.rwecard.adapters.SuggestionItemAdapter;
import com.melvotro.rwecard.helper.StringUtils;
import com.melvotro.rwecard.models.AngebotItem;
import com.melvotro.rwecard.models.LeftNavigation;
import com.melvotro.rwecard.models.NewsItem;
import com.melvotro.rwecard.models.SuggestionItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LibraryTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void stringUtilsCleansHtml() {
        // Each of &lt;, &amp; and &quot; is decoded in one pass.
        assertEquals("a<b & \"c\"", StringUtils.unescapeHTML("a&lt;b &amp; &quot;c&quot;"));
        // a produced '&' joins the following text, unknown entities and a lone '&' stay
        assertEquals("<", StringUtils.unescapeHTML("&amp;lt;"));
        assertEquals("&foo; x & y", StringUtils.unescapeHTML("&foo; x & y"));
        assertEquals("x", StringUtils.stripTags("<b>x</b>"));
        // A '<' that does not start a tag is kept as text.
        assertEquals("1 < 2", StringUtils.stripTags("1 < 2"));
        // CRLF becomes a single \n, and the tab is removed.
        assertEquals("a\nb", StringUtils.stripLinebreaks("a\r\n\tb"));
        assertEquals("<b>x</b>", StringUtils.androidSpecialStrong("<strong>x</strong>"));
        // Each list item gets a "- " prefix and a trailing <br>, and the list itself is followed
        // by another <br>.
        assertEquals("<ul>- <li>a</li><br></ul><br>", StringUtils.specialHtml("<ul><li>a</li></ul>"));
        // A <br> directly before </p> is dropped.
        assertEquals("<p>x</p>", StringUtils.specialHtml("<p>x<br></p>"));
        // A run of three breaks collapses to two.
        assertEquals("<br><br>", StringUtils.cleanHtml("<br><br><br>"));
    }

    @Test
    public void angebotItemDerivesIdsAndDistanceTexts() {
        AngebotItem item = item("Angebot", "gastro", 2.1);
        // Type "angebot" gives 1 and segment "gastro" gives 20. An unknown alias still yields 20,
        // and "SONSTIGES" yields 50.
        assertEquals(Integer.valueOf(1), item.getTypeId());
        assertEquals(Integer.valueOf(20), item.getSegmentId());
        item.setSegmentalias("unbekannt");
        assertEquals(Integer.valueOf(20), item.getSegmentId());
        item.setSegmentalias("SONSTIGES");
        assertEquals(Integer.valueOf(50), item.getSegmentId());
        item.setType("headline");
        assertEquals(Integer.valueOf(2), item.getTypeId());
        item.setType("other");
        assertEquals(Integer.valueOf(2), item.getTypeId());

        // 2.1 rounds up to "3", while a whole 3.0 stays "3" rather than moving to 4.
        assertEquals("3", item.getDistanceCeiled());
        item.setDistance(3.0);
        assertEquals("3", item.getDistanceCeiled());
        // With the German locale the decimal separator is a comma, and 3.456 is shown to two
        // places as "3,46 km".
        Locale.setDefault(Locale.GERMANY);
        item.setDistance(3.456);
        assertEquals("3,46 km", item.getDistanceFormatted());
    }

    @Test
    public void newsItemTypesAndThumbnailDownload() {
        NewsItem item = new NewsItem();
        item.setType("HEADLINE");
        // Upper-case "HEADLINE" maps to 0. "digicard" and any unknown type map to 2, and "news"
        // maps to 1.
        assertEquals(Integer.valueOf(0), item.getTypeId());
        item.setType("digicard");
        assertEquals(Integer.valueOf(2), item.getTypeId());
        item.setType("unknown");
        assertEquals(Integer.valueOf(2), item.getTypeId());
        item.setType("news");
        assertEquals(Integer.valueOf(1), item.getTypeId());

        // The bitmap is not set when the call returns. It appears only after settle lets the
        // download finish. The test image is 48 pixels wide.
        item.setThumbnailFromWeb("http://www.cardportal.example/thumbs/thumb1.png");
        assertFalse(item.hasThumbnail());
        settle();
        assertTrue(item.hasThumbnail());
        assertEquals(48, item.getThumbnail().getWidth());
        // An address with no image behind it yields null instead of an exception.
        assertNull(item.getBitmapFromURL("http://www.cardportal.example/thumbs/none.png"));
    }

    @Test
    public void leftNavigationAddsAppParameters() {
        LeftNavigation nav = new LeftNavigation();
        nav.setUrlWebactivity("http://www.cardportal.example/agb.html");
        // "d=android&v=2" is appended after '?' when the URL has no query. When it already has
        // one, as with "?id=3", it is appended after '&'.
        assertEquals("http://www.cardportal.example/agb.html?d=android&v=2", nav.getUrlWebactivity());
        nav.setUrlWebactivity("http://www.cardportal.example/seite?id=3");
        assertEquals("http://www.cardportal.example/seite?id=3&d=android&v=2", nav.getUrlWebactivity());
    }

    @Test
    public void angebotItemAdapterFiltersByDistanceAndSortsBySegment() {
        // addItem does not make items visible: the shown list stays empty until a filter has run.
        AngebotItemAdapter adapter = new AngebotItemAdapter(context, new ArrayList<AngebotItem>());
        adapter.addItem(item("Brauhaus", "gastro", 1.0));
        adapter.addItem(item("Zoo", "freizeiteinrichtungen", 4.9));
        adapter.addItem(item("Bad", "sport_wellness", 5.0));
        adapter.addItem(item("Kaffee", "gastro", 0.5));
        assertEquals(0, adapter.getCount());

        // The filter text is a maximum distance in km. With "5", Bad at exactly 5.0 is dropped, so
        // the limit is strict. The rest are ordered by segment, with freizeiteinrichtungen before
        // gastro.
        adapter.getFilter().filter("5");
        // Filter results are published on the main looper, so it must be idled before the list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Zoo", "Brauhaus", "Kaffee"), titles(adapter.getNewList()));

        adapter.getFilter().filter("100");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Zoo", "Bad", "Brauhaus", "Kaffee"), titles(adapter.getNewList()));

        // Position 1 after the "100" filter is Bad. Its distance of 5.0 is shown as "Entfernung: 5
        // km".
        View row = adapter.getView(1, null, null);
        assertEquals("Bad", ((TextView) row.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals("Entfernung: 5 km", ((TextView) row.findViewById(R.id.textViewDistance)).getText().toString());

        // a header keeps its own row type wherever filtering moves it, so the list recycles it only as a header
        AngebotItem header = item("Ausgehen", "gastro", 0.0);
        header.setType("headline");
        adapter.addSeparatorItem(header);
        // With "1", Brauhaus at exactly 1.0 is dropped, Kaffee at 0.5 stays, and the 0.0 header
        // stays after it.
        adapter.getFilter().filter("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Kaffee", "Ausgehen"), titles(adapter.getNewList()));
        assertTrue(adapter.getItemViewType(0) != adapter.getItemViewType(1));
        // The header's type must also stay below the view type count, or the list could not hold a
        // recycled view for it.
        assertTrue(adapter.getItemViewType(1) < adapter.getViewTypeCount());
    }

    @Test
    public void suggestionRowsRoundOnlyTheEndsOfTheList() {
        // Three rows make position 1 neither the first nor the last row.
        List<SuggestionItem> suggestions = new ArrayList<SuggestionItem>();
        for (String title : new String[] {"Bochum", "Kaffeehaus Bochum", "Zoo"}) {
            SuggestionItem item = new SuggestionItem();
            item.setType("location");
            item.setTitle(title);
            suggestions.add(item);
        }
        SuggestionItemAdapter adapter = new SuggestionItemAdapter(context, suggestions);
        View first = adapter.getView(0, null, null);
        // the first row's view, recycled for the middle row, loses its rounded top
        View middle = adapter.getView(1, first, null);
        // The middle row's background is reset to plain white instead of keeping the first row's
        // rounded drawable.
        assertEquals(Color.WHITE, ((ColorDrawable) middle.getBackground()).getColor());
    }

    @Test
    public void newsItemAdapterInflatesARowPerType() {
        // One item of each news type, in the order headline, news, digicard.
        List<NewsItem> news = new ArrayList<NewsItem>();
        for (String type : new String[] {"headline", "news", "digicard"}) {
            NewsItem item = new NewsItem();
            item.setType(type);
            item.setTitle("Titel " + type);
            item.setDescription("Teaser " + type);
            news.add(item);
        }
        NewsItemAdapter adapter = new NewsItemAdapter(context, news);

        View header = adapter.getView(0, null, null);
        assertEquals("Titel headline", ((TextView) header.findViewById(R.id.titleText)).getText().toString());
        // The headline and digicard layouts have no teaser view. The news layout has both a teaser
        // and an icon.
        assertNull(header.findViewById(R.id.teaserText));
        View row = adapter.getView(1, null, null);
        assertEquals("Teaser news", ((TextView) row.findViewById(R.id.teaserText)).getText().toString());
        assertNotNull(row.findViewById(R.id.imageIcon));
        View card = adapter.getView(2, null, null);
        assertEquals("Titel digicard", ((TextView) card.findViewById(R.id.titleText)).getText().toString());
        assertNull(card.findViewById(R.id.teaserText));
    }

    private static AngebotItem item(String title, String segment, double distance) {
        AngebotItem item = new AngebotItem();
        item.setType("angebot");
        item.setTitle(title);
        item.setSegmentalias(segment);
        item.setDistance(distance);
        return item;
    }

    /**
     * Header items are AngebotItems too, so their titles appear in the returned list.
     */
    private static List<String> titles(List<AngebotItem> items) {
        List<String> titles = new ArrayList<String>();
        for (AngebotItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }
}
