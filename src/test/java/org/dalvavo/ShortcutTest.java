/*
 * Drives the shortcut screen the way a launcher would, then starts the shortcut it returns. On
 * that screen the test types a query, picks an engine, clicks safe search and types a name into
 * the naming dialog, and all of these end up in a RESULT_OK intent. The intent nested in that
 * result's EXTRA_SHORTCUT_INTENT is then launched on the main activity, whose wall and options
 * menu must show the same choices.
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
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.dalvavo.activities.CreateShortcutActivity;
import org.dalvavo.activities.MainActivity;
import org.dalvavo.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A home-screen shortcut made on the shortcut screen runs its search with its engine and filters. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    @Test
    public void shortcutRunsItsSearchWithEngineAndFilters() throws Exception {
        CreateShortcutActivity screen = Host.launch(CreateShortcutActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)
                .setClass(RuntimeEnvironment.getApplication(), CreateShortcutActivity.class));
        screen.<EditText>findViewById(R.id.search_edit_text).setText("cat");
        // Row 2 of the engine list; the flickr.com results and the checked third engine entry
        // asserted below both follow from this pick.
        shadowOf(screen.<ListView>findViewById(R.id.engine_listview)).performItemClick(2);
        screen.findViewById(R.id.safe_search_checkbox).performClick();
        screen.findViewById(R.id.search_button).performClick();
        AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the name field, prefilled with the query as the next line
        // checks.
        EditText name = (EditText) shadowOf(naming).getView();
        assertEquals("cat", name.getText().toString());
        name.setText("My cats");
        naming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the OK click run before the activity's result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent made = shadowOf(screen).getResultIntent();
        assertEquals("My cats", made.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // A launcher would start the nested intent, not the wrapper returned by the shortcut
        // screen.
        MainActivity main = Host.launch(MainActivity.class, made.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
        Host.runUntil("the shortcut's search", () -> StartTest.wall(main).equals(List.of(
                "cat in garden black @ flickr.com", "cat on sofa @ flickr.com")));
        Menu menu = Host.optionsMenu(main);
        assertTrue(menu.findItem(R.id.item_engine).getSubMenu().getItem(2).isChecked());
        assertFalse(menu.findItem(R.id.item_safe_search).isChecked());
    }
}
