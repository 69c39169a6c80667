/*
 * Tests the search screen opened from the main wall with the search key. The wall's default search
 * of "space" fills it and records one history entry. The screen shows the filters that fit the
 * selected engine, reuses and clears the history, and lets the user pick which engines Mix'em
 * combines. Its result is handed back to the wall by close(). The size and colour filters reach
 * Google's results and are still set when the screen opens again.
 */
package org.dalvavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import org.dalvavo.activities.MainActivity;
import org.dalvavo.activities.SearchActivity;
import org.dalvavo.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The search screen: query, engines, filters per engine, history, Mix'em engines; its search fills the wall. */
@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {

    @Test
    public void searchScreenSetsEngineFiltersAndHistory() throws Exception {
        MainActivity main = Host.launch(MainActivity.class, StartApp.launcherIntent());
        // The default search has to land on the wall and in the history before the screen opens;
        // otherwise the history count would race the saving thread.
        Host.runUntil("the default search", () -> !Host.wall(main).isEmpty());
        Uri saved = Uri.parse("content://" + main.getString(R.string.suggestion_provider) + "/suggestions");
        Host.runUntil("the search kept in the history (a thread saves it)", () -> {
            try (Cursor cursor = main.getContentResolver().query(saved, null, null, null, null)) {
                return cursor.getCount() == 1;
            }
        });
        SearchActivity search = open(main);
        EditText query = search.findViewById(R.id.search_edit_text);
        ListView engines = search.findViewById(R.id.engine_listview);
        ListView history = search.findViewById(R.id.history_listview);

        // The screen opens with the current query. An empty query disables the button, and the
        // keyboard's search action does not close the screen.
        assertEquals("space", query.getText().toString());
        query.setText("");
        assertFalse(search.findViewById(R.id.search_button).isEnabled());
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(search.isFinishing());

        // Ten engines are listed and the first is selected. It shows every filter except the "no
        // filters" note, which gives "+safe +size +colour -none".
        assertEquals(10, engines.getCount());
        assertTrue(row(engines, 0).isChecked());
        assertEquals("+safe +size +colour -none", filters(search));
        // Choosing an engine moves the single check. Wikimedia shows only the "no filters" note;
        // engine 2 shows safe search alone.
        shadowOf(engines).performItemClick(1);
        assertEquals("Wikimedia", row(engines, 1).getText().toString());
        assertTrue(row(engines, 1).isChecked() && !row(engines, 0).isChecked());
        assertEquals("-safe -size -colour +none", filters(search));
        shadowOf(engines).performItemClick(2);
        assertEquals("+safe -size -colour -none", filters(search));

        assertEquals(1, history.getCount());
        assertEquals("space", history.getAdapter().getItem(0));
        // A history row fills the query box with its text.
        shadowOf(history).performItemClick(0);
        assertEquals("space", query.getText().toString());
        search.findViewById(R.id.clear_history_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the OK click posted, and the list then empties.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, history.getCount());
        search.finish();

        // cleared for good; Mix'em of Wikimedia and Flickr (instead of Google, Flickr and Picasa)
        search = open(main);
        engines = search.findViewById(R.id.engine_listview);
        // A new screen still has an empty history, so the clear reached the provider.
        assertEquals(0, search.<ListView>findViewById(R.id.history_listview).getCount());
        shadowOf(engines).performItemClick(9);
        // The prefs button on the Mix'em row, position 9, opens its engine choice list with 9
        // entries and positions 0, 2 and 3 checked.
        engines.getAdapter().getView(9, null, engines).findViewById(R.id.buttonPrefs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog mixem = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(9, mixem.getListView().getCount());
        assertEquals("{0=true, 2=true, 3=true}", mixem.getListView().getCheckedItemPositions().toString());
        // Each click toggles one entry: 0 off, 3 off, 1 on, which leaves positions 1 and 2
        // checked.
        for (int engine : new int[] { 0, 3, 1 }) {
            shadowOf(mixem).clickOnItem(engine);
        }
        mixem.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        search.<EditText>findViewById(R.id.search_edit_text).setText("cat");
        search.findViewById(R.id.search_button).performClick();
        close(main, search);
        // Four results come back, alternating between the two engines in the order listed.
        Host.runUntil("the Mix'em search", () -> Host.wall(main).size() == 4);
        assertEquals(List.of("File:cat in garden black.png @ wikimedia.org", "cat in garden black @ flickr.com",
                "File:cat on sofa.jpg @ wikimedia.org", "cat on sofa @ flickr.com"), StartTest.wall(main));
    }

    /** The search screen's size and colour filters reach Google and stay set for the next search. */
    @Test
    public void sizeAndColourFiltersReachGoogle() throws Exception {
        MainActivity main = Host.launch(MainActivity.class, StartApp.launcherIntent());
        SearchActivity search = open(main);
        search.<EditText>findViewById(R.id.search_edit_text).setText("space");
        // Size selection 2 narrows Google's answer to a single result.
        search.<Spinner>findViewById(R.id.spinnerSizeFilter).setSelection(2);
        search.findViewById(R.id.search_button).performClick();
        close(main, search);
        Host.runUntil("the medium-sized results", () -> StartTest.wall(main)
                .equals(List.of("space galaxy spiral purple @ google.com")));

        search = open(main);
        // The size choice is still selected when the screen is opened again.
        assertEquals(2, search.<Spinner>findViewById(R.id.spinnerSizeFilter).getSelectedItemPosition());
        // The size filter is cleared and colour 9 is chosen, so only the blue result remains.
        search.findViewById(R.id.clear_size_filter_btn).performClick();
        search.<Spinner>findViewById(R.id.spinnerColorFilter).setSelection(9);
        search.findViewById(R.id.search_button).performClick();
        close(main, search);
        Host.runUntil("the blue results", () -> StartTest.wall(main).equals(List.of("space nebula blue @ google.com")));
    }

    /** Opens the search screen from the wall with the search key, as a user does. */
    static SearchActivity open(MainActivity main) {
        // Only the key-down event is sent. The started intent is taken back and built into a
        // resumed SearchActivity.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Hands the finished search screen's result to the wall, as the system does. */
    static void close(MainActivity main, SearchActivity search) {
        // The search screen must have finished itself before its result is delivered.
        assertTrue(search.isFinishing());
        // The screen's own start intent identifies which request the result answers.
        shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
    }

    private static CheckedTextView row(ListView engines, int position) {
        // Each call builds a fresh row view, whose checked state comes from the adapter.
        return engines.getAdapter().getView(position, null, engines).findViewById(R.id.engine_listitem_checkedtextview);
    }

    /** Which filters the screen shows (+) or hides (-): safe search, size, colour, "no filters". */
    private static String filters(Activity search) {
        // Builds one token per filter in fixed order, "+" when it is visible and "-" when not, for
        // example "+safe -size -colour -none".
        String shown = "";
        int[] ids = { R.id.safe_search_checkbox, R.id.table_row_filters, R.id.table_row_colors, R.id.no_filters };
        String[] names = { "safe", "size", "colour", "none" };
        for (int i = 0; i < ids.length; i++) {
            shown += (i > 0 ? " " : "") + (search.findViewById(ids[i]).getVisibility() == View.VISIBLE ? "+" : "-") + names[i];
        }
        return shown;
    }
}
