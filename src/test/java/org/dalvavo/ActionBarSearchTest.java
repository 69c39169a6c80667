/*
 * Drives MainActivity's action-bar search under Robolectric. It waits for the default results,
 * checks the engine sub-menu, then searches twice with different engine, safe-search and size
 * choices. It checks the results, the recent-query suggestion and the saved query. The helper
 * reads suggestions straight from the SearchView's adapter.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.SubMenu;
import android.widget.SearchView;

import java.util.ArrayList;
import java.util.List;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.SearchEngineInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The action bar's search: SearchView with recent-query suggestions, engine sub-menu, safe search and size items. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarSearchTest {

    @Test
    public void actionBarSearchesWithChosenEngineSafeSearchAndSize() throws Exception {
        Host.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                StartApp.launcherIntent()).setup();
        MainActivity main = controller.get();
        // The menu checks start only after the default search has filled the wall.
        Host.runUntil("the default search", () -> !Host.wall(main).isEmpty());
        Menu menu = Host.optionsMenu(main);
        SearchView searchView = (SearchView) menu.findItem(R.id.item_search).getActionView();
        // The engine menu is hidden while the SearchView is collapsed and shows once it is
        // expanded.
        assertFalse(menu.findItem(R.id.item_engine).isVisible());
        searchView.setIconified(false);
        assertTrue(menu.findItem(R.id.item_engine).isVisible() && menu.findItem(R.id.item_options).isVisible());
        SubMenu engines = menu.findItem(R.id.item_engine).getSubMenu();
        // The sub-menu holds one entry more than SearchEngineInfo.engines, and entry 0 is checked
        // at the start.
        assertEquals(SearchEngineInfo.engines.length + 1, engines.size());
        assertTrue(engines.getItem(0).isChecked());
        // Choosing entry 1 moves the check away from entry 0, so only one engine is checked at a
        // time; its results below come from wikimedia.org.
        engines.performIdentifierAction(engines.getItem(1).getItemId(), 0);
        assertTrue(engines.getItem(1).isChecked() && !engines.getItem(0).isChecked());
        searchView.setQuery("cat", true);
        // Submitting the query starts an activity that Robolectric only records; handing that
        // intent back through newIntent delivers the search to the same MainActivity.
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        Host.runUntil("cats from Wikimedia", () -> StartTest.wall(main).equals(List.of(
                "File:cat in garden black.png @ wikimedia.org", "File:cat on sofa.jpg @ wikimedia.org")));
        Host.runUntil("the recent query suggested", () -> suggestions(searchView, "ca").equals(List.of("cat")));
        // The next start resumes it (restoreLastSearch).
        assertEquals("cat", PreferenceManager.getDefaultSharedPreferences(main).getString("query", null));

        // The SearchView is expanded again and entry 0 is chosen, whose results come from
        // google.com.
        searchView.setIconified(false);
        engines.performIdentifierAction(engines.getItem(0).getItemId(), 0);
        menu.performIdentifierAction(R.id.item_safe_search, 0);
        menu.performIdentifierAction(R.id.item_size_l, 0);
        // The menu is prepared again and given time, so the checks below read the item states
        // after that rebuild.
        main.invalidateOptionsMenu();
        Host.run(100);
        // One click leaves safe search unchecked, and checking size L unchecks size A.
        assertFalse(menu.findItem(R.id.item_safe_search).isChecked());
        assertTrue(menu.findItem(R.id.item_size_l).isChecked() && !menu.findItem(R.id.item_size_a).isChecked());
        searchView.setQuery("space", true);
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        Host.runUntil("large space pictures from Google", () -> StartTest.wall(main).equals(List.of(
                "space earth at night @ google.com", "space nebula blue @ google.com")));
    }

    /** What the SearchView suggests for a text, through its adapter (SearchManager, the app's provider). */
    private static List<String> suggestions(SearchView searchView, String text) {
        List<String> found = new ArrayList<String>();
        // The cursor closes through try-with-resources. Each row's SUGGEST_COLUMN_TEXT_1 is a
        // suggested text; "ca" yields the earlier query "cat".
        try (Cursor cursor = searchView.getSuggestionsAdapter().runQueryOnBackgroundThread(text)) {
            while (cursor.moveToNext()) {
                found.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return found;
    }
}
