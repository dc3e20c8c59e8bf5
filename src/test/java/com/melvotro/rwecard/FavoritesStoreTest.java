/*
 * Robolectric tests of the favorites store, which keeps offers in an SQLite table. The first test
 * inserts, fetches by row id and by pid, reads columns by position, deletes, counts and clears,
 * all on one open adapter. The second test creates an older database file before the adapter first
 * opens it. The third test shows that a failed insert returns -1 and stores nothing. The favorite
 * helper supplies the twelve createFavorite arguments with a fixed city, coordinates and street,
 * and builds the offer URL from the pid.
 */
package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvotro.rwecard.adapters.FavoritesDatabaseAdapter;
import com.melvotro.rwecard.helper.FavoritesDatabaseHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {

    @Test
    public void storesFetchesAndDeletesFavorites() {
        FavoritesDatabaseAdapter store = new FavoritesDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        long zoo = favorite(store, "1", "Zoo Dortmund");
        long bad = favorite(store, "2", "Westfalenbad");
        // Both ids are positive because createFavorite returns -1 on failure. The second insert
        // gets the larger row id.
        assertTrue(zoo > 0 && bad > zoo);

        Cursor byPid = store.fetchFavoriteByOpenId("2");
        assertTrue(byPid.moveToFirst());
        assertEquals("Westfalenbad", byPid.getString(byPid.getColumnIndexOrThrow(FavoritesDatabaseAdapter.KEY_TITLE)));
        byPid.close();

        Cursor byRow = store.fetchFavorite(zoo);
        assertEquals(1, byRow.getCount());
        byRow.moveToFirst();
        assertEquals("1", byRow.getString(byRow.getColumnIndexOrThrow(FavoritesDatabaseAdapter.KEY_PID)));
        byRow.close();
        // No row has this id, so the result is an empty cursor, not a failure.
        assertEquals(0, store.fetchFavorite(bad + 100).getCount());

        Cursor all = store.fetchAllFavorites();
        assertEquals(2, all.getCount());
        all.moveToFirst();
        // the search grid reads these columns by index
        assertEquals("Zoo Dortmund", all.getString(3));
        // Column 5 holds the URL the helper built from pid "1". Column 6 holds the street
        // argument.
        assertEquals("http://www.cardportal.example/angebote/1.html", all.getString(5));
        assertEquals("Mergelteichstr. 80", all.getString(6));
        all.close();

        assertTrue(store.deleteFavorite(zoo));
        // The row is already gone, so this delete matches nothing and returns false. Deleting by
        // its pid "1" on the next line finds nothing for the same reason.
        assertFalse(store.deleteFavorite(zoo));
        assertFalse(store.deleteFavoriteByOpenId("1"));
        // A separate helper on the same application context counts the one remaining row, so it
        // reads the same database the adapter writes.
        assertEquals(1, new FavoritesDatabaseHelper(RuntimeEnvironment.getApplication()).getCount());
        store.deleteAll();
        assertEquals(0, store.getCount());
        // a count leaves the store open
        assertTrue(favorite(store, "5", "Deutsches Fußballmuseum") > 0);
    }

    @Test
    public void updateFromAnOlderVersionOpensTheFavorites() {
        Context app = RuntimeEnvironment.getApplication();
        // The file gets the name the store opens. It is created here with a two-column table at
        // version 1, so the adapter later finds an existing older database instead of an empty
        // path.
        File path = app.getDatabasePath("citypowerapp");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table favorites (_id integer primary key autoincrement, pid text not null)");
        old.setVersion(1);
        old.close();
        FavoritesDatabaseAdapter store = new FavoritesDatabaseAdapter(app).open();
        assertTrue(favorite(store, "1", "Zoo Dortmund") > 0);
    }

    @Test
    public void rejectsAFavoriteWithAMissingField() {
        FavoritesDatabaseAdapter store = new FavoritesDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
        // The fourth argument, which the helper fills with the city, is null here. The insert is
        // rejected with -1 and the count stays 0.
        assertEquals(-1, store.createFavorite("3", "", "", null, "0.0", "0.0", "Ohne Ort", "", "", "", "", "u"));
        assertEquals(0, store.getCount());
    }

    private static long favorite(FavoritesDatabaseAdapter store, String pid, String title) {
        return store.createFavorite(pid, "", "", "Dortmund", "51.47", "7.45", title, "", "", "Mergelteichstr. 80", "",
                "http://www.cardportal.example/angebote/" + pid + ".html");
    }
}
