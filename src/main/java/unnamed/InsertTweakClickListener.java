/*
 * Handles the confirm click of an add-tweak dialog. It requires a name and reads the type spinner.
 * It builds a JSON network entry whose fields depend on the spinner position, appends the entry to
 * the client's Networks array and rewrites Servers.js in the app files directory. It then saves
 * some of the inputs to preferences, dismisses the dialog, reloads the networks and selects the
 * new entry by name. Positions 0 to 5 map to TunnelType 2, 3, 5, 7, 0 and 6; any other position
 * does nothing.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.utils.VPNUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * All views are captured from the dialog when the listener is built; each branch reads only the
 * fields its tweak type needs.
 */
public final class InsertTweakClickListener implements View.OnClickListener {

    public final OpenVPNClient client;
    public final EditText nameField;
    public final Spinner typeSpinner;
    public final EditText payloadField;
    public final EditText proxyField;
    public final EditText portField;
    public final SwitchCompat proxySwitch;
    public final Dialog dialog;
    public final EditText sniField;
    public final SwitchCompat customPortSwitch;
    public final EditText hysteriaField;

    public InsertTweakClickListener(OpenVPNClient client, EditText nameField,
                             Spinner typeSpinner, EditText payloadField,
                             EditText proxyField, EditText portField,
                             SwitchCompat proxySwitch, Dialog dialog,
                             EditText sniField, SwitchCompat customPortSwitch,
                             EditText hysteriaField) {
        this.client = client;
        this.nameField = nameField;
        this.typeSpinner = typeSpinner;
        this.payloadField = payloadField;
        this.proxyField = proxyField;
        this.portField = portField;
        this.proxySwitch = proxySwitch;
        this.dialog = dialog;
        this.sniField = sniField;
        this.customPortSwitch = customPortSwitch;
        this.hysteriaField = hysteriaField;
    }

    @Override
    public final void onClick(View v) {
        // The name is not trimmed, so a name of only spaces passes the empty check.
        String name = nameField.getText().toString();
        if (name.isEmpty()) {
            client.showToast("Tweak Name is empty");
        } else {
            int selectedItemPosition = typeSpinner.getSelectedItemPosition();
            // Each spinner position picks a fixed set of required fields, JSON keys and a
            // TunnelType number; a failure inside a branch is reported through a toast.
            if (selectedItemPosition == 0) {
                // HTTP/PROXY tweak
                String payload = VPNUtil.encrypt(payloadField.getText().toString());
                // Emptiness is tested on the encrypted values, so a blank field is rejected only
                // if VPNUtil.encrypt returns an empty string for empty input.
                String proxy = VPNUtil.encrypt(proxyField.getText().toString());
                String port = VPNUtil.encrypt(portField.getText().toString());
                if (!payload.isEmpty() && !proxy.isEmpty() && !port.isEmpty()) {
                    // Built outside the try, but every put is inside it, so a JSONException lands
                    // in the catch below.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("Name", name);
                        object.put("Payload", payload);
                        object.put("Info", "HTTP/PROXY Tweak");
                        // TunnelType 2 marks this entry as the HTTP/PROXY kind; the other branches
                        // use 3, 5, 7, 0 and 6.
                        object.put("TunnelType", 2);
                        object.put("ServerHostDNS", "http");
                        object.put("PayloadMode", 0);
                        object.put("Priority", 4);
                        object.put("FrontQuery", "");
                        object.put("BackQuery", "");
                        object.put("ssl_mode", false);
                        // The proxy object is added only while the switch is unchecked; when it is
                        // checked, the entry has no ProxySettings key, yet proxy and port are
                        // still required and still saved to preferences.
                        if (!proxySwitch.isChecked()) {
                            JSONObject proxySettings = new JSONObject();
                            proxySettings.put("Squid", proxy);
                            proxySettings.put("Port", port);
                            object.put("ProxySettings", proxySettings);
                        }
                        // The new entry is appended to the root's Networks array, and the whole
                        // root, not just the entry, is serialised back to Servers.js.
                        JSONObject jsonObject = client.getJSONObject();
                        jsonObject.getJSONArray("Networks").put(object);
                        OutputStream stream = new FileOutputStream(new File(client.getFilesDir(), "Servers.js"));
                        // toString(2) indents the JSON by two spaces, and getBytes uses the
                        // platform default charset.
                        stream.write(jsonObject.toString(2).getBytes());
                        stream.flush();
                        stream.close();
                        // If anything above throws, execution jumps to the catch, so the success
                        // toast, the preference writes and the dismiss are skipped and the dialog
                        // stays open.
                        client.showToast("Added Tweak Successfully!");
                        // Preferences receive the encrypted strings, the same ones written to the
                        // file.
                        client.prefsEditor.putString("CustomTweakProxy", proxy);
                        client.prefsEditor.putString("CustomTweakProxyPort", port);
                        client.prefsEditor.putString("CustomTweakEdit", payload);
                        client.prefsEditor.apply();
                        dialog.dismiss();
                        // Reloading first refreshes networkList from the saved data, so the loop
                        // below can find the entry that was just added.
                        client.loadNetworks();
                        // Every entry whose Name matches is selected and triggers updateNetworkUi, so
                        // duplicate names call it more than once.
                        for (int index = 0; index < client.networkList.size(); index++) {
                            if (name.equals(client.networkList.get(index).getString("Name"))) {
                                client.configUtil.setNetworkSelectedName(name);
                                client.updateNetworkUi(true);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is shown with its message only; nothing already written to
                        // the file is rolled back.
                        client.showToast("Add Tweak Error: " + e.getMessage());
                    }
                } else {
                    client.showToast("Pleass full fill the fields");
                }
            } else {
                if (selectedItemPosition == 1) {
                    // SSL/TLS tweak
                    String sni = VPNUtil.encrypt(sniField.getText().toString());
                    if (sni.isEmpty()) {
                        client.showToast("Please full fill the fields");
                    } else {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("Name", name);
                            object.put("SNIHost", sni);
                            object.put("Info", "SSL/TLS Tweak");
                            object.put("TunnelType", 3);
                            object.put("Payload", "");
                            // Here ProxySettings is an empty string, and Squid and Port are empty
                            // top-level keys, unlike the nested object the proxy branches write.
                            object.put("ProxySettings", "");
                            object.put("Squid", "");
                            object.put("Port", "");
                            object.put("PayloadMode", 0);
                            object.put("Priority", 4);
                            object.put("ServerHostDNS", "http");
                            JSONObject jsonObject = client.getJSONObject();
                            jsonObject.getJSONArray("Networks").put(object);
                            OutputStream stream = new FileOutputStream(new File(client.getFilesDir(), "Servers.js"));
                            stream.write(jsonObject.toString(2).getBytes());
                            stream.flush();
                            stream.close();
                            client.showToast("Added Tweak Successfully!");
                            // putString returns the editor, so apply can be chained; only
                            // CustomTweakEdit changes, and it now holds the SNI value.
                            client.prefsEditor.putString("CustomTweakEdit", sni).apply();
                            dialog.dismiss();
                            client.loadNetworks();
                            // As in the first branch, every entry whose Name matches is selected,
                            // so repeated names call updateNetworkUi more than once.
                            for (int index = 0; index < client.networkList.size(); index++) {
                                if (name.equals(client.networkList.get(index).getString("Name"))) {
                                    client.configUtil.setNetworkSelectedName(name);
                                    client.updateNetworkUi(true);
                                }
                            }
                        } catch (Exception e) {
                            client.showToast("Add Tweak Error: " + e.getMessage());
                        }
                    }
                } else if (selectedItemPosition == 2) {
                    // SSL/HTTP+PROXY tweak
                    String sni = VPNUtil.encrypt(sniField.getText().toString());
                    // SNI is encrypted but left out of the check below, so this type can be saved
                    // with an empty SNIHost.
                    String payload = VPNUtil.encrypt(payloadField.getText().toString());
                    String proxy = VPNUtil.encrypt(proxyField.getText().toString());
                    String port = VPNUtil.encrypt(portField.getText().toString());
                    if (!payload.isEmpty() && !proxy.isEmpty() && !port.isEmpty()) {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("Name", name);
                            object.put("Payload", payload);
                            object.put("SNIHost", sni);
                            object.put("Info", "SSL/HTTP+PROXY Tweak");
                            object.put("TunnelType", 5);
                            object.put("PayloadMode", 0);
                            object.put("ServerHostDNS", "http");
                            object.put("Priority", 4);
                            if (!proxySwitch.isChecked()) {
                                JSONObject proxySettings = new JSONObject();
                                proxySettings.put("Squid", proxy);
                                proxySettings.put("Port", port);
                                object.put("ProxySettings", proxySettings);
                            }
                            // With the custom port switch on, CustomSSLPort is stored as the
                            // string "443", not as a number.
                            if (customPortSwitch.isChecked()) {
                                object.put("CustomSSLPort", "443");
                            }
                            JSONObject jsonObject = client.getJSONObject();
                            jsonObject.getJSONArray("Networks").put(object);
                            OutputStream stream = new FileOutputStream(new File(client.getFilesDir(), "Servers.js"));
                            stream.write(jsonObject.toString(2).getBytes());
                            stream.flush();
                            stream.close();
                            client.showToast("Added Tweak Successfully!");
                            client.prefsEditor.putString("CustomTweakProxy", proxy);
                            client.prefsEditor.putString("CustomTweakProxyPort", port);
                            client.prefsEditor.putString("CustomTweakEdit", payload);
                            client.prefsEditor.apply();
                            dialog.dismiss();
                            // The same reload-then-select order as the other branches, so
                            // networkList already contains the new entry.
                            client.loadNetworks();
                            for (int index = 0; index < client.networkList.size(); index++) {
                                if (name.equals(client.networkList.get(index).getString("Name"))) {
                                    client.configUtil.setNetworkSelectedName(name);
                                    client.updateNetworkUi(true);
                                }
                            }
                            // Both the success path and the catch return, so the toast below is
                            // reached only when validation fails.
                            return;
                        } catch (Exception e) {
                            client.showToast("Add Tweak Error: " + e.getMessage());
                            return;
                        }
                    }
                    // Reached only when payload, proxy or port is empty.
                    client.showToast("Please full fill the fields");
                } else if (selectedItemPosition == 3) {
                    // This type takes no input beyond the name, so there is no validation and no
                    // encryption.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("Name", name);
                        object.put("Info", "WIFI AND DATA");
                        object.put("TunnelType", 7);
                        object.put("PayloadMode", 0);
                        object.put("Priority", 4);
                        JSONObject jsonObject = client.getJSONObject();
                        jsonObject.getJSONArray("Networks").put(object);
                        OutputStream stream = new FileOutputStream(new File(client.getFilesDir(), "Servers.js"));
                        stream.write(jsonObject.toString(2).getBytes());
                        stream.flush();
                        stream.close();
                        client.showToast("Added Tweak Successfully!");
                        // No put precedes this apply, so it only commits whatever edits are
                        // already pending on the shared editor.
                        client.prefsEditor.apply();
                        dialog.dismiss();
                        client.loadNetworks();
                        for (int index = 0; index < client.networkList.size(); index++) {
                            if (name.equals(client.networkList.get(index).getString("Name"))) {
                                client.configUtil.setNetworkSelectedName(name);
                                client.updateNetworkUi(true);
                            }
                        }
                    } catch (Exception e) {
                        client.showToast("Add Tweak Error: " + e.getMessage());
                    }
                } else if (selectedItemPosition == 4) {
                    // Same as the previous branch, including the Info text, except for TunnelType
                    // 0.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("Name", name);
                        object.put("Info", "WIFI AND DATA");
                        object.put("TunnelType", 0);
                        object.put("PayloadMode", 0);
                        object.put("Priority", 4);
                        JSONObject jsonObject = client.getJSONObject();
                        jsonObject.getJSONArray("Networks").put(object);
                        OutputStream stream = new FileOutputStream(new File(client.getFilesDir(), "Servers.js"));
                        stream.write(jsonObject.toString(2).getBytes());
                        stream.flush();
                        stream.close();
                        client.showToast("Added Tweak Successfully!");
                        client.prefsEditor.apply();
                        dialog.dismiss();
                        client.loadNetworks();
                        for (int index = 0; index < client.networkList.size(); index++) {
                            if (name.equals(client.networkList.get(index).getString("Name"))) {
                                client.configUtil.setNetworkSelectedName(name);
                                client.updateNetworkUi(true);
                            }
                        }
                    } catch (Exception e) {
                        client.showToast("Add Tweak Error: " + e.getMessage());
                    }
                } else if (selectedItemPosition == 5) {
                    // Hysteria tweak
                    String payload = VPNUtil.encrypt(hysteriaField.getText().toString());
                    // Only the hysteria field is required; its encrypted value becomes the entry's
                    // Payload and is also saved as CustomTweakEdit.
                    if (payload.isEmpty()) {
                        client.showToast("Please full fill the fields");
                    } else {
                        JSONObject object = new JSONObject();
                        try {
                            object.put("Name", name);
                            object.put("Payload", payload);
                            object.put("Info", "Hysteria Tweak");
                            object.put("TunnelType", 6);
                            object.put("PayloadMode", 0);
                            object.put("ServerHostDNS", "http");
                            object.put("Priority", 4);
                            JSONObject jsonObject = client.getJSONObject();
                            jsonObject.getJSONArray("Networks").put(object);
                            OutputStream stream = new FileOutputStream(new File(client.getFilesDir(), "Servers.js"));
                            stream.write(jsonObject.toString(2).getBytes());
                            stream.flush();
                            stream.close();
                            client.showToast("Added Tweak Successfully!");
                            client.prefsEditor.putString("CustomTweakEdit", payload);
                            client.prefsEditor.apply();
                            dialog.dismiss();
                            // Selection again depends on loadNetworks having refreshed networkList
                            // before the name search.
                            client.loadNetworks();
                            for (int index = 0; index < client.networkList.size(); index++) {
                                if (name.equals(client.networkList.get(index).getString("Name"))) {
                                    client.configUtil.setNetworkSelectedName(name);
                                    client.updateNetworkUi(true);
                                }
                            }
                        } catch (Exception e) {
                            client.showToast("Add Tweak Error: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
