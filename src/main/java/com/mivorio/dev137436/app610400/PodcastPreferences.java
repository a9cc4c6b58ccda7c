/*
 * A settings screen that shows PodcastPreferencesFragment in podcast_pref_content. It uses the
 * layout's toolbar, when there is one, as the action bar, with an up arrow and the preferences
 * title. getDefaultPlayMode reads DEFAULT_PLAY_MODE from the default shared preferences and falls
 * back to STREAM.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	public static PlayMode getDefaultPlayMode(Context ctx) {
		PlayMode result = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (null != prefs) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlayMode constant.
			result = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// If the layout has no toolbar, getSupportActionBar depends on the theme and may be null,
		// which the next check allows for.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.show();
	    	actionBar.setDisplayShowCustomEnabled(false);
	    	actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes the activity, and the item is still passed to super afterwards.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each stop is reported to ActivityTracker after the framework's own onStop work.
		ActivityTracker.recordStop(this);
	}

}
