/*
 * Two ArrayAdapters that draw one-line rows with a left icon looked up by resource name at draw
 * time. ServerAdapter uses the first word of the server name as the drawable name for a flag and
 * falls back to the generic server icon. NetworkAdapter shows each JSON network's Name with an
 * icon named after it and falls back to the network icon. Both depend on drawables whose names
 * match the data.
 */
package com.eltatia.tunnel.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.eltatia.tunnel.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

/** The server and network pickers' list adapters. */
public class Adapter {
    /** Server names, each with its flag (a drawable named after the name's first word) or the server icon. */
    public static class ServerAdapter extends ArrayAdapter<String> {
        public ServerAdapter(Context context, ArrayList<String> names) {
            super(context, android.R.layout.simple_list_item_1, names);
        }

        public Drawable getFlag(String serverName) {
            // For example, "US East 1" gives the key "us". An empty name, or one that starts with
            // whitespace, gives an empty key, for which no drawable is found.
            String key = serverName.split("\\s+")[0].toLowerCase(Locale.ROOT);
            int id = getContext().getResources().getIdentifier(key, "drawable", getContext().getPackageName());
            // getIdentifier returns 0 when no drawable has that name, which callers see as null.
            return id == 0 ? null : ContextCompat.getDrawable(getContext(), id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            Drawable flag = getFlag(getItem(position));
            // The icon is set on every bind, so a recycled row never keeps another row's icon.
            v.setCompoundDrawablesWithIntrinsicBounds(flag != null ? flag : ContextCompat.getDrawable(getContext(), R.drawable.ic_server), null, null, null);
            return v;
        }
    }

    /** Networks ("tweaks") by name, each with its icon. */
    public static class NetworkAdapter extends ArrayAdapter<JSONObject> {
        public NetworkAdapter(Context context, ArrayList<JSONObject> networks) {
            super(context, android.R.layout.simple_list_item_1, networks);
        }

        public int getIcon(String lowerCaseName) {
            // Characters other than lowercase letters, digits and underscore become underscores so
            // the name can match a resource name; for example, "my net-4g" looks up my_net_4g.
            int id = getContext().getResources().getIdentifier(lowerCaseName.replaceAll("[^a-z0-9_]", "_"), "drawable", getContext().getPackageName());
            return id != 0 ? id : R.drawable.ic_network;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v = (TextView) super.getView(position, convertView, parent);
            // optString gives an empty string when Name is absent, so such a row shows no text and
            // the default network icon.
            String name = getItem(position).optString("Name");
            // Replaces the adapter's default text, which would be the JSON object's toString.
            v.setText(name);
            v.setCompoundDrawablesWithIntrinsicBounds(getIcon(name.toLowerCase(Locale.ROOT)), 0, 0, 0);
            return v;
        }
    }
}
