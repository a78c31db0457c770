/*
 * Launcher activity that either forwards at once to the saved source or lists every source from
 * SourceList and, on a tap, saves the pick and opens that source's activity. open always calls
 * finish, so Back from the opened screen does not return to this list.
 */
package com.calbeno;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the sources; the picked one is saved in "RootInfo" and its main screen
 * opens. A saved source opens at once.
 */
public class Root extends Activity {

    private List<SourceList.PackageEntry> entries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String saved = AppConfig.getSourceName(this, false);
        // The stored value is passed straight to open as an activity class name.
        if (saved != null) {
            open(saved);
            return;
        }
        entries = SourceList.load(this);
        List<String> names = new ArrayList<>();
        for (SourceList.PackageEntry entry : entries) {
            names.add(entry.getName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> {
            // position can index entries directly because names was built from entries in the same
            // order.
            SourceList.PackageEntry entry = entries.get(position);
            AppConfig.setSource(this, entry);
            open(entry.activity);
        });
        setContentView(list);
    }

    private void open(String activityClass) {
        startActivity(new Intent().setClassName(this, activityClass));
        finish();
    }
}
