/*
 * Builds the custom payload settings screen in code: an on switch, a choice of connection mode,
 * and text fields for the payload and the SNI. Every control writes straight to the default shared
 * preferences on each change, under isCustomSwitchOn, selected_custom_mode, custom_inject and
 * custom_ssl. There is no save step, and other code reads the same keys.
 */
package com.eltatia.tunnel.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** Custom payload options read by startVpnConnection, saved as they change. */
public class SshActivity extends Activity {
    /**
     * Order matters here, because a mode's index in this array is the value selected_custom_mode
     * stores.
     */
    public static final String[] MODES = {"HTTP proxy + payload", "SSL/TLS + SNI", "Direct"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        CheckBox on = new CheckBox(this);
        on.setText("Use custom payload");
        on.setChecked(prefs.getBoolean("isCustomSwitchOn", false));
        on.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean("isCustomSwitchOn", checked).apply());
        RadioGroup modes = new RadioGroup(this);
        for (int i = 0; i < MODES.length; i++) {
            RadioButton r = new RadioButton(this);
            // Ids are the index plus 1 so that every button has a positive id, and the stored
            // value is the id minus 1. For example, SSL/TLS + SNI gets id 2 and is saved as 1.
            r.setId(i + 1);
            r.setText(MODES[i]);
            modes.addView(r);
        }
        // With nothing saved, the default of 0 checks the first mode.
        modes.check(prefs.getInt("selected_custom_mode", 0) + 1);
        modes.setOnCheckedChangeListener((g, id) -> prefs.edit().putInt("selected_custom_mode", id - 1).apply());
        root.addView(on);
        root.addView(modes);
        root.addView(field(prefs, "custom_inject", "Payload"));
        root.addView(field(prefs, "custom_ssl", "SNI"));
        setContentView(root);
    }

    /**
     * Makes a text field prefilled from key, defaulting to empty, that saves its whole text after
     * every edit.
     */
    private EditText field(SharedPreferences prefs, String key, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(prefs.getString(key, ""));
        e.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }

            public void onTextChanged(CharSequence s, int a, int b, int c) { }

            // apply writes asynchronously, so saving on every keystroke doesn't block the UI
            // thread.
            public void afterTextChanged(android.text.Editable s) { prefs.edit().putString(key, s.toString()).apply(); }
        });
        return e;
    }
}
