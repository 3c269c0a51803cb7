/*
 * Lets the user walk the folder tree starting at external storage: tapping a folder lists its
 * entries in place, and tapping anything else returns that path to the caller. The names list
 * backs the adapter, and dir records which folder those names belong to, so a tap can rebuild the
 * full path from a bare entry name.
 */
package com.eltatia.tunnel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

/** Lists the files of a folder (the external storage at first); the chosen path goes back in RESULT_PATH. */
public class FileSelectActivity extends Activity {
    private File dir;
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("TITLE"));
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        // The tapped name is resolved against dir, the folder currently shown, because names holds
        // only bare entry names.
        list.setOnItemClickListener((p, v, position, id) -> open(new File(dir, names.get(position))));
        setContentView(list);
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File file) {
        if (file.isDirectory()) {
            dir = file;
            names.clear();
            String[] children = file.list();
            // list() returns null when the folder can't be read, which leaves an empty list
            // instead of failing.
            if (children != null) for (String n : children) names.add(n);
            adapter.notifyDataSetChanged();
        } else {
            // Any non-folder ends the picker with its path under RESULT_PATH, including a name
            // that no longer exists.
            setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
            finish();
        }
    }
}
