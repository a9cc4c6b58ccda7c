package com.mivorio.dev137436.app610400;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Settings screen that keeps each list preference's summary in step with its stored value while
 * the fragment is visible.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
  private ListPreference defaultPlayModePref;

  @Override
  public final void a() {
	  if (a_4 == null) {
		  throw new RuntimeException("This should be called after super.onCreate.");
	  }

	  final PreferenceScreen preferenceScreen = a_4.a(d_3, a_4.c_3);
	  PreferenceManager preferenceManager = a_4;
	  boolean changed = false;
	  // The screen is only replaced and flagged when it differs from the current one, so calling
	  // this again with the same screen rebinds nothing.
	  if (preferenceScreen != preferenceManager.c_3) {
		  if (preferenceManager.c_3 != null) {
			  preferenceManager.c_3.l();
		  }
		  preferenceManager.c_3 = preferenceScreen;
		  changed = true;
	  }

	  if (changed && preferenceScreen != null) {
		  b = true;
		  // The hasMessages check keeps repeated calls from queuing more than one message 1.
		  if (c_3 && !e.hasMessages(1)) {
			  e.obtainMessage(1).sendToTarget();
		  }
	  }

	  // The cast is unchecked, so the DEFAULT_PLAY_MODE key must name a ListPreference on this
	  // screen.
	  defaultPlayModePref = (ListPreference) (a_4.c_3).b("DEFAULT_PLAY_MODE");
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

    // This runs before the listener is registered again, so it covers a change made while the
    // fragment was paused.
    String value = defaultPlayModePref.f().toString();
    defaultPlayModePref.a((CharSequence) value);

	  // Registered here and removed in onPause, so change callbacks only arrive while the fragment
	  // is visible.
	  SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	  if (sharedPreferences != null) {
		  sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	  }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	  Preference prefernce = a(key);
	  // Keys that do not resolve to a ListPreference are ignored.
	  if (prefernce instanceof ListPreference) {
		  ListPreference listPreference = (ListPreference) prefernce;
		  prefernce.a(listPreference.f());
	  }
  }
}
