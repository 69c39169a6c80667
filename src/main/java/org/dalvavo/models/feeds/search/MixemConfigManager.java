/*
 * Shows a multi-choice dialog of search engines for the mixed search. It stores the picked engine
 * ids in default shared preferences under mixem_engines as one comma-separated string. Both
 * listeners share the checked array, which getSelectedEngines prefills. Each tick updates the
 * array and enables OK only while a box is ticked, and OK writes the ticked ids in engine order.
 * getSelectedEngines reads the string back and splits it.
 */
package org.dalvavo.models.feeds.search;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dalvavo.lib.R;
import org.dalvavo.models.feeds.SearchEngineInfo;

public class MixemConfigManager {

  public static void showConfigDialog(final Context context) {
    AlertDialog.Builder b = new AlertDialog.Builder(context);
    // the last engine is left out of the choices
    final int n = SearchEngineInfo.engines.length - 1;
    final String[] labels = new String[n];
    final boolean[] checked = new boolean[n];
    List<String> selectedEngines = getSelectedEngines(context);
    for (int i = 0; i < n; i++) {
      labels[i] = SearchEngineInfo.engines[i].label;
      if (selectedEngines.contains(SearchEngineInfo.engines[i].engine)) {
        checked[i] = true;
      }
    }
    b.setTitle(R.string.choose_engines)
      .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // After each change OK stays enabled only while at least one box is ticked, so clearing
        // every box greys it out.
        checked[which] = isChecked;
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(any(checked));
      }
    }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Collects ids in the same index order as the labels, so the stored string follows engine
        // order, not tick order.
        List<String> engines = new LinkedList<String>();
        for (int i = 0; i < n; i++) {
          if (checked[i]) {
            engines.add(SearchEngineInfo.engines[i].engine);
          }
        }
        setSelectedEngines(context, engines);
      }
    }).show();
  }

  /**
   * Falls back to google,flickr,pica when nothing is stored. The list from Arrays.asList has a
   * fixed size, so add and remove throw UnsupportedOperationException.
   */
  public static List<String> getSelectedEngines(Context context) {
    return Arrays.asList(PreferenceManager
                                 .getDefaultSharedPreferences(context)
                                 .getString("mixem_engines", "google,flickr,pica")
                                 .split(","));
  }

  private static void setSelectedEngines(Context context, List<String> engines) {
    // commit writes synchronously, and its boolean result is ignored.
    PreferenceManager.getDefaultSharedPreferences(context).edit().
      putString("mixem_engines", join(engines, ",")).commit();
  }

  /**
   * Puts the delimiter between items only: a, b, c gives a,b,c, a single item gives just that
   * item, and an empty collection gives an empty string.
   */
  private static String join(Collection<?> s, String delimiter) {
    StringBuilder builder = new StringBuilder();
    Iterator<?> iter = s.iterator();
    while (iter.hasNext()) {
      builder.append(iter.next());
      if (!iter.hasNext()) {
        break;
      }
      builder.append(delimiter);
    }
    return builder.toString();
  }

  /**
   * False for an empty array.
   */
  private static boolean any(boolean[] checked) {
    for (boolean c : checked) {
      if (c) {
        return true;
      }
    }
    return false;
  }
}
