/*
 * Shows the podcast settings screen from an XML resource and keeps each list setting's summary
 * equal to the label of its chosen entry. The play-mode summary is set on every resume. While the
 * fragment is resumed it listens for preference changes and refreshes the summary of any list
 * preference that changed. The listener is removed on pause, so it only fires while the screen is
 * active.
 */
package com.mivorio.dev137436.app610400;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference defaultPlayModePref;

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	  addPreferencesFromResource(R.xml.podcast_preferences);

	  defaultPlayModePref = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
	  super.onPause();
	  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	  if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	  }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Set here on resume because changes made while paused are not heard by the listener.
    defaultPlayModePref.setSummary(defaultPlayModePref.getEntry().toString());

	  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	  if (sharedPreferences != null) {
		  sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	  }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	  Preference preference = findPreference(key);
	  // Keys that match no preference, or that match a non-list preference, are left alone;
	  // instanceof is false for a null lookup.
	  if (preference instanceof ListPreference) {
		  ListPreference listPreference = (ListPreference) preference;
		  preference.setSummary(listPreference.getEntry());
	  }
  }
}
