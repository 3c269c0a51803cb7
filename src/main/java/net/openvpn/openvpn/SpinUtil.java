/*
 * Sets up Spinners with string lists and reads them back by position or selection. The getters
 * cast items to String, so they work only with spinners that show_spinner filled.
 */
package net.openvpn.openvpn;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/** Fills and reads spinners of strings. */
public class SpinUtil {
    public static void show_spinner(Context context, Spinner spinner, String[] items) {
        // The adapter wraps the given array, so items keep the array's order and positions.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static int get_spinner_count(Spinner spinner) {
        // A spinner with no adapter yet counts as empty instead of throwing.
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    public static String get_spinner_list_item(Spinner spinner, int position) {
        // The adapter must already be set and the position must be within its count.
        return (String) spinner.getAdapter().getItem(position);
    }

    public static String get_spinner_selected_item(Spinner spinner) {
        return (String) spinner.getSelectedItem();
    }

    public static void set_spinner_selected_item(Spinner spinner, String item) {
        // Every match is selected in turn, so the last equal item wins; with no match the
        // selection stays as it was, and item must not be null.
        for (int i = 0; i < get_spinner_count(spinner); i++)
            if (item.equals(get_spinner_list_item(spinner, i))) spinner.setSelection(i);
    }
}
