/*
 * Starts MainActivity, runs its pending news fetch and the UI update through settle, and then
 * prints the search hint, the first menu entry's label and one line per news row. Each row is
 * labelled by indexing types with its typeId, and only type 1 rows also print their description.
 */
package com.melvotro.rwecard;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotro.rwecard.models.NewsItem;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (README), not part of the test suite: launches MainActivity under Robolectric
 * against the stand-in servers and prints what the home screen shows.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        // Without settle the feed request stays queued on the paused executor and the list has no
        // rows.
        settle();
        StringBuilder screen = new StringBuilder("\n=== Home screen ===\n");
        screen.append("[Suchfeld] ").append(((EditText) home.findViewById(R.id.searchField)).getHint()).append('\n');
        ViewGroup menuItem = home.findViewById(R.id.itemChangeData);
        screen.append("[Menü] ").append(((TextView) menuItem.getChildAt(0)).getText()).append('\n');
        ListView news = home.findViewById(R.id.newsList);
        // Indexed by typeId, so it covers ids 0 to 2, and a larger id would throw
        // ArrayIndexOutOfBoundsException.
        String[] types = {"Überschrift", "News", "Digitale Karte"};
        for (int i = 0; i < news.getAdapter().getCount(); i++) {
            NewsItem item = (NewsItem) news.getAdapter().getItem(i);
            screen.append('[').append(types[item.getTypeId()]).append("] ").append(item.getTitle());
            if (item.getTypeId() == 1) {
                screen.append(" – ").append(item.getDescription());
            }
            screen.append('\n');
        }
        System.out.println(screen);
    }
}
