/*
 * Lists the app's other screens, named in R.array.activity_000_classes, followed by two store
 * rows, and opens whichever row is tapped. The screens list and the titles list are built in step,
 * so a row position below the screen count picks a class name. The two positions after them go to
 * Market103373 and Market178309.
 */
package com.mivorio.dev137436.app610400;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: the other screens of R.array.activity_000_classes by their titles, then the
 * store links, this app's page and the developer's other apps.
 */
public class Activity000 extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] names = getResources().getStringArray(R.array.activity_000_classes);
        final List<String> screens = new ArrayList<>();
        final List<String> titles = new ArrayList<>();
        // getIndex finds this screen's own place in the array so that it is left out of its own
        // list; a result of -1 matches no index and every entry is listed.
        final int self = ActivityTitles.getIndex(this);
        for (int i = 0; i < names.length; i++) {
            if (i != self) {
                screens.add(names[i]);
                // Titles are looked up by the array index i, not by the row position, because the
                // rows shift once this screen is skipped.
                titles.add(ActivityTitles.getTitle(this, i));
            }
        }
        titles.add(getString(R.string.Market103373_title));
        titles.add(getString(R.string.Market178309_title));
        final ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Example: with classes A, B, C and this screen at 0, screens holds B and C, rows
                // 0 and 1 open them, row 2 is Market103373 and row 3 Market178309.
                if (position < screens.size()) {
                    // Array entries are relative to the package, so the package name and a dot are
                    // put in front to form the full class name.
                    startActivity(new Intent().setClassName(Activity000.this, getPackageName() + "." + screens.get(position)));
                } else if (position == screens.size()) {
                    new Market103373().runIntent(Activity000.this);
                } else {
                    new Market178309().runIntent(Activity000.this);
                }
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The start has no screen above it.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return null;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Launcher";
    }
}
