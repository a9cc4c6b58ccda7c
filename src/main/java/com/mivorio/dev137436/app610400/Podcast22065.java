/*
 * Shows a podcast's episodes in a RecyclerView and drives playback, downloads and ringtone setting
 * through three services: AudioService plays, AudioCacheService downloads and tracks cache
 * entries, and Podcast22065_PlaylistManager loads, expands and saves the playlist. The shared
 * `playlist` field is the hub: it comes from the manager's broadcasts or, when the playlist is not
 * expandable, is built from bundled resource arrays in onCreate, and it is then handed to the
 * adapter, the audio service and the manager's static holder. onStart binds both services and
 * registers four broadcast receivers, and onStop undoes all of that and saves the playlist.
 * Because of this pairing, every callback between them may find either service still null.
 * CacheSyncTask runs in the background to bring the cache entries in line with the files on
 * storage and with the player's state. Context menu items carry the track index as their item id
 * and the action as their group id.
 */
package com.mivorio.dev137436.app610400;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast22065 extends MivorioActivity implements View.OnClickListener, PodcastListAdapter.OnItemClickListener, PodcastListAdapter.OnContextMenuCreateListener {
	/**
	 * Handles cache service broadcasts. A status change redraws the list. A finished or
	 * already-cached download of a track in this playlist starts playback, but only when its
	 * AUTOPLAY extra is true. Deleting a track of this playlist shows a toast. When this screen's
	 * own cache file has loaded, a cache sync runs. A non-empty error message is shown as a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.mivorio.dev137436.app610400.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
				// indexOf matches the download's file URI against the playlist. The result stays
				// -1 when there is no playlist or the URI is not in it, and no playback starts.
				// For example, if the URI is the third entry, index is 2 and the PLAY intent
				// carries TRACK_INDEX 2.
				if (fromUri != null && fromUri.length() > 0) {
					int index = -1;
					if (playlist != null) {
						index = playlist.indexOf(fromUri);
					}
					if (index != -1 && intent.getBooleanExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false)) {
						// If the service is bound, it is first pointed at this playlist so that
						// TRACK_INDEX refers to the right list. If it is unbound, the PLAY intent
						// still starts it, and bindAudioService connects afterwards;
						// onServiceConnected then hands over the playlist.
						if (audioService != null) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
							audioService.setSilent(isSilentUpdate());
						}
						final Intent playIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.PLAY", null, Podcast22065.this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
						startService(playIntent);
						bindAudioService();
					}
				}
			} else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.DELETED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1) {
					Toast.makeText(Podcast22065.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FILENAME");
				// Broadcasts naming any other cache file are ignored, so only loading
				// cacheFilename triggers a sync and a redraw.
				if (filename != null && filename.equals(cacheFilename)) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.mivorio.dev137436.app610400.AudioCache.broadcast.ERROR".equals(action)) {
				// CANCELLED is ignored. A null or empty message shows no toast.
				final String message = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast22065.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives the results of the requests made by loadPlaylist and expandPlaylist. A loaded
	 * playlist replaces the field and is saved again. "Not loaded" falls back to expanding from
	 * resources. An expanded playlist replaces the field without a save here, because the expand
	 * intent already asks the manager to save. ERROR_EXPANDING stops the refresh spinner; other
	 * error statuses change nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean startPlaying = true;
				// This compares the service's list with the old `playlist` value, before it is
				// replaced. It stays true only when the service is bound and either has no
				// playlist or is playing the same list, so a service playing a different podcast
				// is left alone.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					startPlaying = false;
				}

				// Every loaded playlist gets repeat OFF and the current shuffle mode, whatever the
				// stored object carried.
				Playlist.RepeatMode loopMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast22065_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					bindAdapter();
					savePlaylist();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a usable saved playlist, the list is rebuilt from the resource arrays;
				// this also starts the refresh spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startPlaying = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					startPlaying = false;
				}

				Playlist.RepeatMode loopMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast22065_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = loopMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					bindAdapter();

					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner stops even when the manager returned no playlist, so it cannot stay
				// spinning after an expansion finishes.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException if the extra is not the name of a
					// PlaylistLoadStatus constant.
					final PlaylistLoadStatus status = PlaylistLoadStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev137436.app610400.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev137436.app610400.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with reality and returns Boolean true when
	 * anything changed. It clears the downloaded flag for files that are missing or on unmounted
	 * storage. When online, it restarts QUEUED downloads. It resets stale PLAYING or STREAMING
	 * entries to STOPPED, and it marks the item the service is actually playing. It reads the
	 * activity's playlist and service fields directly. startCacheSync starts it, and onStop
	 * cancels the latest one.
	 */
	final class CacheSyncTask extends AsyncTask {
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				boolean mounted = false;
				final String state = Environment.getExternalStorageState();
				// Read-only storage also counts as mounted, because checking a cached file only
				// needs read access.
				if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
					mounted = true;
				}
				final boolean connected = ConnectivityChecker.isConnected();
				if (audioService != null) {
					// When the service plays another playlist, audioPlaying is AudioItem.empty(),
					// so no row of this list matches it and no row is marked as playing.
					final boolean playThis = playlist.isSameAs(audioService.getPlaylist());
					final AudioItem audioPlaying;
					if (playThis) {
						audioPlaying = audioService.getCurrentItem();
					} else {
						audioPlaying = AudioItem.empty();
					}
					// Checking isCancelled on every pass lets onStop's cancel end a long walk
					// early; any changes already made to the cache service stay in place.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = playlist.get(i);
						if (audioItem != null) {
							final String file = audioItem.file;
							final boolean thisAudioPlaying = audioItem.matches(audioPlaying);
							if (audioCacheService.contains(file)) {
								final CacheItem cacheItem = audioCacheService.getItem(file);
								// The cached file is gone or the storage is not available.
								if (cacheItem.downloaded && !(mounted && isCachedFileAvailable(file))) {
									// For example, an entry marked downloaded whose file was
									// deleted outside the app is set incomplete, so the list stops
									// showing it as downloaded and the download items come back in
									// the context menu.
									audioCacheService.setComplete(file, false);
									changed = true;
								}

								// Restart any queued downloads.
								final CacheItem.CacheEntryStatus cacheEntryStatus = cacheItem.status;
								if (connected && cacheEntryStatus == CacheItem.CacheEntryStatus.QUEUED) {
									// Live streams and non-streamable items are never requeued.
									// The arguments are the same as those of the plain Download
									// menu action, so a restarted download does not autoplay.
									if (audioItem.isStreamable() && !audioItem.type.isLiveStream()) {
										audioCacheService.download(audioItem.file, false, false);
									}
								} else if ((cacheEntryStatus == CacheItem.CacheEntryStatus.PLAYING) || (cacheEntryStatus == CacheItem.CacheEntryStatus.STREAMING)) {
									// An entry still marked PLAYING or STREAMING is reset to
									// STOPPED unless it is the service's current item in this same
									// playlist.
									if (!playThis || !thisAudioPlaying) {
										audioCacheService.setStatus(file, CacheItem.CacheEntryStatus.STOPPED);
										changed = true;
									}
								}
							}
							// This runs whether or not the item had a cache entry. The current
							// item gets STREAMING for a stream source, PLAYING for other sources
							// and PAUSED when paused. Any other player state leaves its status
							// unchanged.
							if (playThis && thisAudioPlaying) {
								if (audioService.isPlaying()) {
									if (audioService.isStreamSource()) {
										audioCacheService.setStatus(file, CacheItem.CacheEntryStatus.STREAMING);
										changed = true;
									} else {
										audioCacheService.setStatus(file, CacheItem.CacheEntryStatus.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(file, CacheItem.CacheEntryStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// The audio service isn't bound yet, so the state of playback is unknown.
					for (int i = 0, count = playlist.size(); i < count && !isCancelled(); ++i) {
						final AudioItem audioItem = playlist.get(i);
						if (audioItem != null) {
							final String file = audioItem.file;
							// Without a bound player, only the missing-file rule applies; playing
							// statuses are left as they are.
							if (audioCacheService.contains(file) && audioCacheService.getItem(file).downloaded
									&& !(mounted && isCachedFileAvailable(file))) {
								audioCacheService.setComplete(file, false);
								changed = true;
							}
						}
					}
				}
			}
			// onPostExecute unboxes this to decide whether to redraw.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			final Boolean changed = (Boolean)result;
			// A cancelled task or an unchanged cache causes no redraw.
			if (!isCancelled() && changed && recyclerView != null) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Applies player broadcasts only while the service is playing this same playlist; otherwise
	 * every action is ignored. A state change redraws the list. A position change moves the seek
	 * bar and the time text. An error shows its message as the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED".equals(action)) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app610400.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// A missing position extra reads as 0, which shows as the start of the
						// track.
						final int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app610400.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					}
				} else if ("com.mivorio.dev137436.app610400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// The list shows no now-playing text, so there is nothing to update.
				} else if ("com.mivorio.dev137436.app610400.broadcast.ERROR".equals(action)) {
					// TRACK_CHANGED causes nothing. A null message leaves the status text as it
					// was.
					final String message = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	/**
	 * Cache file handed to loadCache when the cache service connects; its LOADED broadcast is
	 * matched against this name.
	 */
	private static final String cacheFilename = "Podcast22065_cache.dat";
	/**
	 * File the playlist manager loads from, saves to, and saves into after expanding.
	 */
	private static final String playlistFilename = "Podcast22065_playlist.json";

	/**
	 * Ids for the legacy showDialog and removeDialog calls: the track details dialog and the
	 * indeterminate progress dialog shown while details load.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request codes kept in pendingRequestCode. The first three map to RingtoneManager types in
	 * requestStoragePermissionFor and onRequestPermissionsResult. WRITE_SETTINGS_REQUEST
	 * identifies the return from the system write-settings screen in onActivityResult.
	 */
	private static final int RINGTONE_STORAGE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_STORAGE_REQUEST = 2;
	private static final int ALARM_SOUND_STORAGE_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * One day, the maximum age passed when loading the saved playlist.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Group ids of context menu items; onContextItemSelected switches on these, while the item id
	 * carries the track index.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_REWIND = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Static switch that gates the Download and Download-and-play items in the context menu.
	 */
	private static boolean downloadEnabled = true;

	private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

	/**
	 * Null until audioConnection connects and cleared in onDestroy, so callers check it before
	 * use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound and binding flags together stop onStart from binding the cache service twice. Binding
	 * is set before bindService, and both are cleared when onStop unbinds.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Holds the latest sync started by startCacheSync, so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. fillTrackInfo fills it, onPrepareDialog shows it, and
	 * it survives recreation through onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Track whose details were requested. The progress dialog's onPrepareDialog starts a loader
	 * for it, and it is cleared once details are shown or the fetch is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastFailedInfoUrl; // URL of the last failed info request, used to avoid trying the bad url again
	/**
	 * True when Playlist.isExpandable holds. It decides whether the playlist comes from the
	 * manager service, and whether onStop saves and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are ready;
	 * onServiceConnected and bindAdapter play it and clear the flag.
	 */
	private boolean pendingPlaylistRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * refreshSpinnerPending remembers a spinner requested before the options menu existed.
	 * needRefreshAction decides whether the menu keeps the refresh item at all.
	 */
	private boolean refreshSpinnerPending, needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheStore cacheList;
	private SeekBar seekBar;
	private TextView currentTimeView;

	private TextView trackTitleView;
	private int toolbarColor;
	private String statusText;
	/**
	 * Looked up in onCreate and used as the fallback title for share text.
	 */
	int activityIndex = -1;

	/**
	 * Request and track remembered while permission dialogs or the system settings screen are up.
	 * -1 means nothing is pending, and both are reset together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode defaultPlayMode = PlayMode.STREAM;

	/**
	 * One toast is reused, so quick repeated taps on repeat replace its text instead of queueing
	 * several toasts.
	 */
	private Toast statusToast = null;

	private int unusedFlagsA = -536870913;
	private int unusedFlagsB = -536870913;

	private boolean audioServiceConnected = false;
	private boolean audioServiceBinding = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareOnToolbar = false;

	private boolean statusBlinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * On connect, the service is taken from the WeakBinder. If the service already holds a
	 * non-empty playlist that is the same list as this screen's, the screen adopts the service's
	 * instance, so both share one object, and the adapter is repointed. If that playlist is a
	 * different list, it is left alone. If the service has no playlist or an empty one, it is
	 * given this screen's playlist. A cache sync follows, and any pending refresh plays track 0.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder iBinder) {
			audioService = (AudioService) ((WeakBinder) iBinder).serviceReference.get();
			audioServiceConnected = true;
			if (playlist != null && audioService != null) {
				final Playlist current = audioService.getPlaylist();
				if (current != null && current.size() != 0) {
					// The service is playing a playlist; use its instance if it is the same one.
					if (playlist.isSameAs(current)) {
						playlist = current;
						audioService.playerType = 2;
						audioService.setSilent(isSilentUpdate());
						final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setSilent(isSilentUpdate());
				}
				startCacheSync();

				if (pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}
			// Called even when no playlist work was done, so the "go to current track" item
			// follows the new connection.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			audioServiceConnected = false;
		}
	};
	/**
	 * Stores the cache service and asks it to load this screen's cache file; the resulting LOADED
	 * broadcast triggers a second sync through the receiver. It silences the player when the
	 * player is on this playlist, then gives the cache to the adapter so rows can show download
	 * state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioCacheService = (AudioCacheService) ((WeakBinder) iBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.loadCache(cacheFilename);
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
				audioService.setSilent(true);
			}
			final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// The adapter drops the cache so rows stop reading from a service that is gone.
			cacheServiceBound = false;
			cacheList = null;
			final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	/**
	 * Each run flips the time text between visible and invisible. The flag starts false, so the
	 * first run hides the text, the second shows it, and so on; BlinkController decides when runs
	 * happen.
	 */
	private BlinkController statusBlinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (statusBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				statusBlinkVisible = !statusBlinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every second, but only while the service is playing. A position of -1
	 * shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reposts itself through the seek bar so it runs on the UI thread. Once
						// the service stops playing, the loop ends until something posts it again.
						seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * The result is the listening_to resource string formatted with statusText, the text last set
	 * through setStatusText or restored from saved state.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText;
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String date = audioItem.date;

				boolean albumAvailable = false;
				if (album != null && album.length() > 0) {
					albumAvailable = true;
				}
				boolean artistAvailable = false;
				if (artist != null && artist.length() > 0) {
					artistAvailable = true;
				}
				boolean dateAvailable = false;
				if (date != null && date.length() > 0) {
					dateAvailable = true;
				}
				if (artistAvailable || albumAvailable || dateAvailable) {
					trackTitle = trackTitle + " (";
					if (albumAvailable) {
						trackTitle = trackTitle + album;
						if (artistAvailable) {
							trackTitle = trackTitle + ", " + artist;
						}
						if (dateAvailable) {
							final String dateString = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							trackTitle = trackTitle + ", " + dateString;
						}
					} else if (artistAvailable) {
						trackTitle = trackTitle + artist;
						if (dateAvailable) {
							final String dateString = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							trackTitle = trackTitle + ", " + dateString;
						}
					} else if (dateAvailable) {
						final String dateString = DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						trackTitle = trackTitle + dateString;
					}
					trackTitle = trackTitle + ")";
				}
				if (trackTitle.length() > 0) {
					trackTitle = trackTitle + " ";
				}
				nowPlayingText = trackTitle + audioItem.file;
			} else {
				final String file = audioItem.file;
				if (file != null && file.length() > 0) {
					nowPlayingText = audioItem.file;
				} else {
					nowPlayingText = "";
				}
			}
		} else {
			nowPlayingText = "";
		}
		return getString(R.string.listening_to, statusText);
	}

	/**
	 * Remembers the request and track first. If storage permission is already granted, it acts at
	 * once for the matching sound type and clears the pending values. If a rationale is needed, a
	 * dialog's OK sends the system request. Otherwise the request is sent directly, and the answer
	 * arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
	 */
	private void requestStoragePermissionFor(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The dialog answers later, so the remembered pendingRequestCode is
							// used here rather than the method parameter.
							ActivityCompat.requestPermissions(Podcast22065.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener,
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// For example, RINGTONE_STORAGE_REQUEST with track 4 calls setAsRingtoneOrSound(4,
			// TYPE_RINGTONE); an unknown code only clears the pending values.
			switch (requestCode) {
			case RINGTONE_STORAGE_REQUEST:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_STORAGE_REQUEST:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_STORAGE_REQUEST:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load playlistFilename no older than maxAgeMillis. The answer
	 * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent playlistIntent = new Intent("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.LOAD", null, this, Podcast22065_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME", playlistFilename);
		playlistIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistIntent);
	}

	/**
	 * May be called from a loader callback, so the fetch state is cleared at once and the dialog
	 * work is posted to the handler, which belongs to the thread that built the activity. The
	 * order inside matters: the progress dialog goes first, then the fields are filled, and
	 * showingTrackInfo is set before showDialog so that onPrepareDialog fills the views.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(trackItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * Used by the track info listeners: the fetch in progress is over.
	 */
	static void resetTrackInfoState(Podcast22065 podcast) {
		podcast.trackInfoTask = null;
		podcast.pendingTrackInfoItem = null;
	}

	/**
	 * A newly shown track info dialog starts at its top.
	 */
	static void resetTrackInfoScroll(Podcast22065 podcast) {
		podcast.trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog's views, so the next showDialog builds them from the trackInfo* fields
	 * (onCreateDialog, then onPrepareDialog).
	 */
	static void removeTrackInfoDialog(Podcast22065 podcast) {
		podcast.removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Applies the mode to the service and to the playlist, then persists it as REPEAT_MODE in the
	 * preferences file named com.mivorio.dev137436.app610400.SoundBoardActivity. Text that is null
	 * or empty shows no toast; the options menu actions pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode loopMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(loopMode);
		}
		if (playlist != null) {
			playlist.repeatMode = loopMode;
		}

		final SharedPreferences settings = getSharedPreferences("com.mivorio.dev137436.app610400.SoundBoardActivity", MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", loopMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			if (statusToast == null) {
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			statusToast.setText(text);
			statusToast.show();
		}
	}

	/**
	 * With real Shoutcast info, the title gets the song title after a blank line; for example, "Ep
	 * 1" with song "Intro" becomes "Ep 1", an empty line, then "Intro". A status block lists
	 * online state, current and unique listeners, peak, maximum and bitrate, one per line, with a
	 * non-zero status meaning online. Artist, album and year are always emptied, so
	 * onPrepareDialog hides those rows.
	 */
	private void fillTrackInfo(AudioItem trackItem, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			final String eol = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.title + eol + eol + info.getSongTitle();
			} else {
				trackInfoTitle = trackItem.title;
			}
			String statusString;
			if (info.status != 0) {
				statusString = getString(R.string.metadata_status_online);
			} else {
				statusString = getString(R.string.metadata_status_offline);
			}
			statusString = statusString + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			statusString = statusString + eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
			statusString = statusString + eol + getString(R.string.metadata_max_listeners, info.maxListeners);
			statusString = statusString + eol + getString(R.string.metadata_bitrate, info.bitrate);
			trackInfoShoutcast = statusString;
		} else {
			trackInfoTitle = trackItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * One listener serves both buttons and switches on `which`; the cancel listener covers
	 * dismissal by back or an outside tap.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * False without a cache service or with an empty name. Otherwise it checks that the path the
	 * cache service maps the file to exists.
	 */
	private boolean isCachedFileAvailable(String file) {
		return audioCacheService != null && file != null && file.length() > 0 && new File(audioCacheService.getFilePath(file)).exists();
	}

	/**
	 * A URL equal to the last failure is not retried, and the live-stream branch then shows the
	 * dialog without Shoutcast details.
	 */
	private boolean canRequestInfo(String url) {
		return url != null && !url.equals(lastFailedInfoUrl);
	}

	private static String formatTime(int millis) {
		return FileSizeUtils.formatMillis(millis);
	}

	/**
	 * On OK, opens the system write-settings screen for this package. The result comes back in
	 * onActivityResult under WRITE_SETTINGS_REQUEST, which goes on to the storage permission for
	 * the remembered request.
	 */
	private void requestWriteSettingsFor(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					settingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app610400"));
					startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service holds a playlist
	 * that differs field by field from `playlist` and is not the same list as newPlaylist, the
	 * method returns and the service keeps its own list. For the same list in a new object, the
	 * playing item's index is carried over. Callers assign `playlist` to the new object first, so
	 * `other` here is newPlaylist itself.
	 */
	private void applyPlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureInitialized();
				final Playlist other = playlist;
				final boolean equal;
				// Identity counts as equal; otherwise all ten fields, including items, must match.
				if (other == current) {
					equal = true;
				} else if (other != null) {
					equal = EqualityUtils.areEqual(current.sourceUrl, other.sourceUrl)
							&& EqualityUtils.areEqual(current.title, other.title)
							&& EqualityUtils.areEqual(current.orderType, other.orderType)
							&& EqualityUtils.areEqual(current.folder, other.folder)
							&& EqualityUtils.areEqual(current.shuffleMode, other.shuffleMode)
							&& EqualityUtils.areEqual(current.createdAt, other.createdAt)
							&& EqualityUtils.areEqual(current.repeatMode, other.repeatMode)
							&& EqualityUtils.areEqual(current.detailActivityClassName, other.detailActivityClassName)
							&& EqualityUtils.areEqual(current.items, other.items)
							&& EqualityUtils.areEqual(current.id, other.id);
				} else {
					equal = false;
				}
				if (!equal) {
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// Same playlist as the service is playing, but a different object: find the playing item in it.
					int index = current.getCurrentIndex();
					// The service's own index is kept only if it points at the item actually
					// playing. Otherwise the playing item is searched in newPlaylist, first by
					// equals and then by file. For example, if it is found at 5, newPlaylist's
					// current index becomes 5; if it is not found, -1 fails isValidIndex and
					// newPlaylist keeps its index.
					if (index == -1 || !AudioItem.areSame(current.get(index), audioService.getCurrentItem())) {
						final AudioItem itemPlaying = audioService.getCurrentItem();
						if (itemPlaying != null) {
							index = -1;
							if (newPlaylist.items != null && itemPlaying != null) {
								for (int i = 0, count = newPlaylist.items.size(); i < count; ++i) {
									if (itemPlaying.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								index = newPlaylist.indexOf(itemPlaying.file);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied even when the playlists were equal, so the context menu, which reads
				// playlist.state, matches the player.
				newPlaylist.state = audioService.getState(); // Sync state of new playlist to service
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Stores the text, which is saved across recreation, and writes it to the track_title view.
	 * The view is found lazily and cached; playTrack and onStop clear that cache.
	 */
	private void setStatusText(String statusText) {
		this.statusText = statusText;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(statusText);
		}
	}

	/**
	 * Moves the playlist cursor, then reads the item from the adapter's playlist. Only with an
	 * item and a bound service does it point the service at the playlist and send the play intent.
	 * When the cache service's getPriority value for the file is 0 or more, that value goes out as
	 * SEEK_TO; the Rewind action sets the same value to 0.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		final AudioItem item;
		if (adapter != null) {
			item = adapter.playlist != null ? adapter.playlist.get(trackIndex) : null;
		} else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setSilent(true);

			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				final int seekTo = audioCacheService.getPriority(item.file);
				if (seekTo >= 0) {
					playIntent.putExtra("com.mivorio.dev137436.app610400.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);

			// Cleared so the next setStatusText looks the view up again.
			trackTitleView = null;

			if (!audioServiceConnected) {
				audioServiceBinding = true;
				// Binds with the play intent itself; the connection then completes asynchronously
				// in audioConnection.
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in order that storage is mounted writable, that the index holds an item, that the
	 * item is not a live stream, and, for a ringtone only, that the device has a phone radio
	 * (PHONE_TYPE_NONE means it cannot take calls). Only then does it start SetRingtoneService
	 * with the item, the playlist folder and the type. Each failed check shows a toast naming the
	 * sound type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		} else {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.get(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						final boolean onNetwork;
						final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
							onNetwork = false;
						} else {
							onNetwork = true;
						}
						if (!onNetwork && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra("com.mivorio.dev137436.app610400.SetRingtoneService.AUDIO_ITEM", audioItem);
							ringtoneIntent.putExtra("com.mivorio.dev137436.app610400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							ringtoneIntent.putExtra("com.mivorio.dev137436.app610400.SetRingtoneService.RINGTONE_TYPE", type);
							startService(ringtoneIntent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Passed to setSilent wherever the player is handed this playlist; it returns true.
	 */
	private static boolean isSilentUpdate() {
		return true;
	}

	/**
	 * Used for loaded playlists and as the starting point of the repeat cycle when there is no
	 * playlist.
	 */
	private static Playlist.RepeatMode getDefaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants used by the callers here.
	 */
	private String ringtoneTypeName(int type) {
		final String ringtoneReference;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneReference = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneReference = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			ringtoneReference = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneReference;
	}

	/**
	 * Publishes a playlist built from an expander (id, manual order, shuffle, repeat OFF and the
	 * episode screen class) through the manager's static holder. It then asks the manager service
	 * to expand it from the four resource arrays and save it to playlistFilename. The spinner
	 * started here stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast22065_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast22065/podcast_playlist_610400_137436_22065";
		expander.orderType = Playlist.OrderType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.mivorio.dev137436.app610400.Podcast22065_Episode";
		// The holder must be filled before the service runs, because the intent carries only
		// resource ids and the filename.
		Podcast22065_PlaylistManager.setPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast22065_track_files);
		expandIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast22065_track_titles);
		expandIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast22065_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast22065_track_types);
		expandIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME", playlistFilename);
		expandIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and updates it afterwards. The cache is passed only when
	 * bound, so an existing adapter otherwise keeps what it had. It restores the scroll row saved
	 * by savePosition, then plays track 0 for a pending refresh if the player is stopped, or
	 * paused on another list.
	 */
	private void bindAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService));
			} else {
				final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final int scrollIndex = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(scrollIndex);
				}
			}

			// Once a playlist and the service both exist, the flag is cleared whether or not
			// playback started, so track 0 is played at most once per request.
			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				final boolean equal = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
					playTrack(0);
				}
				pendingPlaylistRefresh = false;
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the player
	 * state name and the current index, in this activity's private preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * True only with a bound service whose playlist is the same list as this screen's.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M, WRITE_SETTINGS is granted at install time, so no check is needed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * If the menu does not exist yet, the request is remembered and onCreateOptionsMenu replays
	 * it.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinnerPending = false;
		} else {
			refreshSpinnerPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinnerPending = false;
	}

	/**
	 * The playlist travels through the manager's static holder, since the intent carries only the
	 * filename, so the holder is set before the service is started.
	 */
	private void savePlaylist() {
		final Intent playlistIntent = new Intent("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.SAVE", null, this, Podcast22065_PlaylistManager.class);
		playlistIntent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME", playlistFilename);
		Podcast22065_PlaylistManager.setPlaylist(playlist);
		startService(playlistIntent);
	}

	/**
	 * Starts a fresh task on each call and keeps only the newest in the field.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * The two flags stop a second bind while one is connected or under way. BIND_AUTO_CREATE
	 * creates the service if needed, and audioConnection receives it later.
	 */
	private void bindAudioService() {
		if (!audioServiceConnected && !audioServiceBinding) {
			audioServiceBinding = true;
			final Intent audioStartIntent = new Intent("com.mivorio.dev137436.app610400.audio.action.START", null, this, AudioService.class);
			audioStartIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
			bindService(audioStartIntent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Negative indices are ignored. The playlist is published through the manager's holder so the
	 * episode screen works on the same object, then AdHelper launches the screen.
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		if (itemIndex >= 0) {
			final Intent episodeDetailIntent = new Intent(this, Podcast22065_Episode.class);
			episodeDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeDetailIntent.putExtra("TRACK_INDEX", itemIndex);

			Podcast22065_PlaylistManager.setPlaylist(playlist);

			AdHelper.launch(this, new IntentLauncher(this, episodeDetailIntent));
		}
	}

	/**
	 * Only rows with a valid index get a menu, and without a cache service only the header and the
	 * optional Share item appear. One branch covers remote, streamable, uncached items: download,
	 * cancel, stream, pause, stop and rewind. The other covers local or cached items: play, pause,
	 * stop, rewind and delete. Each item's id is the row index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			final AudioItem item = playlist.get(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if (item != null && item.isStreamable() && !item.isLocal() && !audioCacheService.isCached(item.file)) {
					if (downloadEnabled) {
						CacheItem.CacheEntryStatus status;
						// Download is offered unless the file is QUEUED, DOWNLOADING, DOWNLOADED
						// or PLAYING. Download-and-play is also hidden while it is STREAMING.
						final boolean downloadable = audioCacheService != null
								&& (status = audioCacheService.getStatus(item.file)) != CacheItem.CacheEntryStatus.QUEUED
								&& status != CacheItem.CacheEntryStatus.DOWNLOADING
								&& status != CacheItem.CacheEntryStatus.DOWNLOADED
								&& status != CacheItem.CacheEntryStatus.PLAYING;
						if (downloadable) {
							if (audioCacheService.getStatus(item.file) != CacheItem.CacheEntryStatus.STREAMING) {
								menu.add(CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}
					if (audioCacheService != null && audioCacheService.getStatus(item.file) == CacheItem.CacheEntryStatus.DOWNLOADING) {
						menu.add(CONTEXT_MENU_GROUP_STOP_DOWNLOAD, itemIndex, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheEntryStatus streamStatus;
					// Stream is offered unless the file is already STREAMING, DOWNLOADING,
					// DOWNLOADED or PLAYING.
					final boolean streamable = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(item.file)) != CacheItem.CacheEntryStatus.STREAMING
							&& streamStatus != CacheItem.CacheEntryStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheEntryStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheEntryStatus.PLAYING;
					if (streamable) {
						menu.add(CONTEXT_MENU_GROUP_STREAM, itemIndex, 0, R.string.audio_context_menu_stream);
					}
					final boolean playerIsPlayingPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					final boolean isCurrentTrackForPlayingPlaylist = playerIsPlayingPlaylist && playlist.isCurrentIndex(itemIndex);
					if (isCurrentTrackForPlayingPlaylist && audioService.isPlaying()) {
						menu.add(CONTEXT_MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackForPlayingPlaylist && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(CONTEXT_MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
						// For the current track, Rewind needs a position past 0. For any other
						// row, it needs a positive saved getPriority value in the cache.
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPriority(item.file) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
				} else {
					final boolean playerIsPlayingPlaylist = audioService != null && playlist.isSameAs(audioService.getPlaylist());
					final boolean isCurrentTrackForPlayingPlaylist = playerIsPlayingPlaylist && playlist.isCurrentIndex(itemIndex);
					// Uses the playlist's state, which applyPlaylist copies from the service. For
					// example, for the current track while Paused, the menu shows Play and Stop,
					// plus Rewind when the position is past 0, but not Pause.
					final AudioService.PlaybackState playerState = playlist.state;

					if (!isCurrentTrackForPlayingPlaylist || playerState != AudioService.PlaybackState.Playing) {
						menu.add(CONTEXT_MENU_GROUP_PLAY, itemIndex, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackForPlayingPlaylist) {
						if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
							menu.add(CONTEXT_MENU_GROUP_PAUSE, itemIndex, 0, R.string.audio_context_menu_pause);
						}
						if (playerState != AudioService.PlaybackState.Stopped) {
							menu.add(CONTEXT_MENU_GROUP_STOP, itemIndex, 0, R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(CONTEXT_MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getPriority(item.file) > 0) {
						menu.add(CONTEXT_MENU_GROUP_REWIND, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					if (item != null && audioCacheService.isCached(item.file)) {
						menu.add(CONTEXT_MENU_GROUP_DELETE, itemIndex, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (shareEnabled) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast22065_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen counts as reachable only when the theme check matches "material".
		return themeChecker.isThemeMatch(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Back from the write-settings screen: if the permission is now granted, it continues with
	 * storage permission for the remembered request; otherwise it drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play restarts the service on the playlist's current index, or on 0 when there is no
	 * playlist. Previous and Next go through the service only when it plays this list; otherwise
	 * they only move this playlist's cursor and redraw.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					final int index;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					} else {
						index = 0;
					}
					playIntent.putExtra("com.mivorio.dev137436.app610400.extra.TRACK_INDEX", index);
					playIntent.putExtra("com.mivorio.dev137436.app610400.extra.PLAYER_TYPE", 2);
					startService(playIntent);

				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					final Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					final Intent skipIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(skipIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				} else {
					final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the playlist's mode.
				final Playlist.RepeatMode loopMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
				switch (loopMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id is the track index, and -1 is left to the superclass. Unknown groups return the
	 * superclass's answer; every handled group reports true, even when its checks did nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent shareIntent = null;
		final int trackIndex = item.getItemId();
		boolean processed;
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				// The sound items first need write-settings access and then storage permission.
				// When write settings are missing, requestWriteSettingsFor starts that chain.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(RINGTONE_STORAGE_REQUEST, trackIndex);
						break;
					}
					requestWriteSettingsFor(RINGTONE_STORAGE_REQUEST, trackIndex);
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(NOTIFICATION_SOUND_STORAGE_REQUEST, trackIndex);
						break;
					}
					requestWriteSettingsFor(NOTIFICATION_SOUND_STORAGE_REQUEST, trackIndex);
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM_SOUND:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermissionFor(ALARM_SOUND_STORAGE_REQUEST, trackIndex);
						break;
					}
					requestWriteSettingsFor(ALARM_SOUND_STORAGE_REQUEST, trackIndex);
				}
				break;
			case CONTEXT_MENU_GROUP_SHARE:
				if (shareEnabled) {
					if (playlist != null) {
						final AudioItem selected = playlist.get(trackIndex);
						if (selected != null) {
							String shareMessage = buildNowPlayingText(selected);
							// An empty message falls back to listening_to with this screen's
							// title.
							if (shareMessage.length() == 0) {
								shareMessage = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					final AudioItem selected = playlist.get(trackIndex);
					if (selected != null) {
						pendingTrackInfoItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					final AudioItem selected = playlist.get(trackIndex);
					if (selected != null && selected.isStreamable() && !selected.type.isLiveStream()) {
						// With a bound cache service, the download starts directly. Otherwise the
						// cache service is started with an intent. Either way, with autoplay the
						// later DOWNLOADED broadcast leads AudioCacheServiceReceiver to send the
						// PLAY intent.
						if (audioCacheService != null) {
							audioCacheService.download(selected.file, false, true);
						} else {
							final Intent downloadIntent = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", selected.file);
							downloadIntent.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					final AudioItem selected = playlist.get(trackIndex);
					if (selected != null && selected.isStreamable() && !selected.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(selected.file, false, false);
							break;
						}
						final Intent downloadIntent = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", selected.file);
						downloadIntent.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					final AudioItem selected = playlist.get(trackIndex);
					if (selected != null) {
						audioCacheService.cancelDownload(selected.file);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_STREAM:
				playTrack(trackIndex);
				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrack(trackIndex);
				break;
			case CONTEXT_MENU_GROUP_PAUSE:
				// Acts only on the row that is the current track of the list the service is
				// playing; other rows are ignored.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setSilent(true);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 2;
					audioService.setSilent(true);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					final boolean updateListView;
					// For the playing row, it seeks the player to 0 and zeroes the cached
					// getPriority value. For other rows, it zeroes only that value, which
					// playTrack would otherwise send as SEEK_TO.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 2;
						audioService.setSilent(true);
						audioService.seekTo(0);
						// Also reset the saved cache position, which may not track the same thing as the audio service.
						if (audioCacheService != null) {
							audioCacheService.setPriority(playlist.getFile(trackIndex), 0);
						}
						updateListView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPriority(playlist.getFile(trackIndex), 0);
						updateListView = true;
					} else {
						updateListView = false;
					}
					if (updateListView) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CONTEXT_MENU_GROUP_DELETE:
				if (playlist != null) {
					final AudioItem selected = playlist.get(trackIndex);
					if (selected != null) {
						if (audioCacheService != null) {
							// The cache service broadcasts DELETED afterwards, which shows the
							// "file deleted" toast for this playlist.
							audioCacheService.deleteCachedFile(selected.file);
							break;
						}
						final Intent deleteIntent = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", selected.file);
						startService(deleteIntent);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			processed = true;
		} else {
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	/**
	 * Sets up the list, then restores dialog, status and menu flags from a saved bundle. If the
	 * manager service is idle, an expandable playlist is loaded from the manager, and any other is
	 * built synchronously from resource arrays. If the manager is still busy, this waits for its
	 * broadcast and only restores the flags and the spinner.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setToolbarTitle(R.string.Podcast22065_activity_title);

		this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			activityIndex = ActivityTitles.getIndex(this);
		}

		boolean trackInfoActive;
		if (icicle != null) {
			showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");

			lastFailedInfoUrl = icicle.getString("LastBad7Html");

			pendingTrackInfoItem = icicle.getParcelable("GettingTrackInfo");
			trackInfoActive = pendingTrackInfoItem != null || showingTrackInfo;

			trackInfoTitle = icicle.getString("TrackInfoTitle");
			trackInfoAlbum = icicle.getString("TrackInfoAlbum");
			trackInfoArtist = icicle.getString("TrackInfoArtist");
			trackInfoYear = icicle.getString("TrackInfoYear");
			trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
			trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshSpinnerPending = icicle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = icicle.getBoolean("NeedRefreshAction");
			playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		pendingPlaylistRefresh = false;
		// Avoids sending a second load while an earlier load or expansion is still running;
		// PlaylistManagerReceiver picks up the result instead.
		if (!Podcast22065_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is one day normally and 0 while track info is pending or
				// shown.
				loadPlaylist(!showingTrackInfo && !trackInfoActive ? PLAYLIST_MAX_AGE_MILLIS : 0L);
			} else {
				// Build the playlist directly from the bundled track resources.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast22065/podcast_playlist_610400_137436_22065";
				expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;

				final Resources resources = getResources();
				final String[] files = resources.getStringArray(R.array.Podcast22065_track_files);
				final String[] titles = resources.getStringArray(R.array.Podcast22065_track_titles);
				final String[] descriptions = resources.getStringArray(R.array.Podcast22065_track_descriptions);
				final String[] trackTypes = resources.getStringArray(R.array.Podcast22065_track_types);
				expander.items = null;

				expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
				// Breaking out of this block on CANCELLED would skip createdAt and DONE. Arrays of
				// unequal lengths leave items null but still mark DONE. For example, 12 entries in
				// each array give 12 items in resource order. valueOf throws on a type name that
				// is not a TrackType constant.
				fill: {
					if (files != null && titles != null && descriptions != null && trackTypes != null
							&& files.length == titles.length
							&& files.length == descriptions.length
							&& files.length == trackTypes.length) {
						expander.items = new ArrayList<AudioItem>(files.length);
						for (int i = 0, count = files.length; i < count; ++i) {
							if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
								break fill;
							}
							final AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(trackTypes[i]);
							final AudioItem.Builder builder = new AudioItem.Builder();
							builder.file = files[i];
							builder.title = titles[i];
							builder.description = descriptions[i];
							builder.type = trackType;
							expander.items.add(builder.build());
						}
					}
					expander.createdAt = System.currentTimeMillis();
					expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
				}

				expander.orderType = Playlist.OrderType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.mivorio.dev137436.app610400.Podcast22065_Episode";
				this.playlist = expander.build();
				bindAdapter();
			}
		} else {
			// After recreation, the saved flags stand; a fresh start recomputes them from
			// Playlist.isExpandable.
			if (icicle == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Podcast22065_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.setupAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				// Progress dialog shown while the track info task runs; cancelling it cancels the task.
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Share becomes a toolbar icon only when shareOnToolbar is set; otherwise it is removed. The
	 * refresh item is kept only when needRefreshAction is set, and then a spinner requested
	 * earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareOnToolbar) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinnerPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Cancels any running details loader and drops the service reference so later callbacks see it
	 * as unbound.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * The share text prefers the active service's now-playing text, excluding the no_track
	 * placeholder, followed by its current file. For example, "Ep 3" with file ep3.mp3 gives
	 * listening_to("Ep 3") followed by " ep3.mp3". Failing that, it uses buildNowPlayingText on
	 * the playlist's current item, and finally the screen title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed;
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			processed = true;
			break;
		case R.id.share: {
			String shareMessage = "";
			if (audioService != null && audioService.isActive()) {
				final String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
					shareMessage = getString(R.string.listening_to, nowPlayingText);
				}
				final AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null) {
					if (shareMessage.length() > 0) {
						shareMessage = shareMessage + " ";
					}
					shareMessage = shareMessage + currentTrack.file;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareMessage = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (shareMessage.length() == 0) {
				shareMessage = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
			startActivity(shareIntent);
			processed = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			processed = true;
			break;
		case R.id.refresh:
			// The scroll row is saved before expanding, so bindAdapter can return to it when the
			// new list arrives.
			savePosition();
			expandPlaylist();
			processed = true;
			break;
		case R.id.shuffle_mode_on: {
			final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			// These report false, so the superclass receives the shuffle items.
			processed = false;
			break;
		}
		case R.id.shuffle_mode_off: {
			final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			processed = false;
			break;
		}
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
				break;
			}
			processed = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
				break;
			}
			processed = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
				break;
			}
			processed = false;
			break;
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				final boolean playerIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				if (playerIsPlayingPlaylist && currentIndex != -1) {
					final Intent audioDetailIntent = new Intent(this, Podcast22065_Episode.class);
					audioDetailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					audioDetailIntent.putExtra("TRACK_INDEX", currentIndex);

					Podcast22065_PlaylistManager.setPlaylist(playlist);

					startActivity(audioDetailIntent);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			processed = true;
			break;
		default:
			processed = false;
			break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePosition();

		retainingInstance = false;
	}

	/**
	 * For the details dialog, each of the five sections is shown only when its text is non-empty,
	 * and the description's scroll offset is restored in a posted runnable so it applies after
	 * layout. For the progress dialog, it starts the loader that fits the pending item, or removes
	 * the dialog when nothing is pending.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistTextHeading != null) artistTextHeading.setVisibility(View.VISIBLE);
					if (artistTextLine != null) artistTextLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistTextHeading != null) artistTextHeading.setVisibility(View.GONE);
					if (artistTextLine != null) artistTextLine.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}

				final View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumTextLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumTextHeading != null) albumTextHeading.setVisibility(View.VISIBLE);
					if (albumTextLine != null) albumTextLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumTextHeading != null) albumTextHeading.setVisibility(View.GONE);
					if (albumTextLine != null) albumTextLine.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}

				final View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearTextLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearTextHeading != null) yearTextHeading.setVisibility(View.VISIBLE);
					if (yearTextLine != null) yearTextLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearTextHeading != null) yearTextHeading.setVisibility(View.GONE);
					if (yearTextLine != null) yearTextLine.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}

				final View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastTextHeading != null) shoutcastTextHeading.setVisibility(View.VISIBLE);
					if (shoutcastTextLine != null) shoutcastTextLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastTextHeading != null) shoutcastTextHeading.setVisibility(View.GONE);
					if (shoutcastTextLine != null) shoutcastTextLine.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}

				final View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionTextHeading != null) descriptionTextHeading.setVisibility(View.VISIBLE);
					if (descriptionTextLine != null) descriptionTextLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionTextHeading != null) descriptionTextHeading.setVisibility(View.GONE);
					if (descriptionTextLine != null) descriptionTextLine.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream gets a Shoutcast lookup unless its URL failed last time, in
					// which case details are shown at once without Shoutcast data.
					if (canRequestInfo(item.file)) {
						final ShoutcastInfoLoader trackInfoLoader = new ShoutcastInfoLoader(new TrackInfoLoadListener(this, item));
						trackInfoTask = trackInfoLoader;
						trackInfoLoader.execute(new String[]{item.file});
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfoLoaded(ShoutcastInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						final AssetTrackInfoLoader trackInfoLoader = new AssetTrackInfoLoader(callback);
						trackInfoTask = trackInfoLoader;
						try {
							final String file = item.file;
							final String playlistLocation = playlist.folder;
							// For example, folder "audio" and file "ep1.mp3" open "audio/ep1.mp3";
							// a null or empty folder opens the file name alone.
							final String fullPath = playlistLocation != null && !"".equals(playlistLocation) ? playlistLocation + "/" + file : file;
							trackInfoLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
						} catch (IOException exception) {
							// If openFd fails, the fetch state is cleared and the dialog is shown
							// with null info, which fillTrackInfo treats the same as no Shoutcast
							// info.
							exception.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						final RemoteTrackInfoLoader trackInfoLoader = new RemoteTrackInfoLoader(callback);
						trackInfoTask = trackInfoLoader;
						trackInfoLoader.execute(new String[]{item.file});
					}
				}
			} else if (handler != null) {
				// Nothing is pending, for example when the progress dialog is restored after
				// recreation, so the dialog is removed instead of spinning forever.
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * "Go to current track" is visible only while the bound service plays this list and the list
	 * has a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			if (playlist != null && audioService != null) {
				final boolean playerIsPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				gotoCurrentTrackMenuItem.setVisible(playerIsPlayingPlaylist && currentIndex != -1);
			} else {
				gotoCurrentTrackMenuItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A granted storage permission continues with the matching sound type for the remembered
	 * track; a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_STORAGE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case NOTIFICATION_SOUND_STORAGE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case ALARM_SOUND_STORAGE_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared for every request code, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only for expandable playlists: an EXPANDED status expands again, and SAVED reloads through
	 * the one-day age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			final PlaylistLoadStatus status = Podcast22065_PlaylistManager.getStatus(this);
			if (status == PlaylistLoadStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistLoadStatus.SAVED) {
				// Reloads the saved playlist if it has expired.
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys match those read back in onCreate. The dialog's scroll offset is read from its view
	 * only while the dialog is showing; otherwise the last stored value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedInfoUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Without this read, a rotation would reopen the description at the top instead of where
		// the user left it.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Refreshes the play-mode preference, binds both services, and registers the four receivers.
	 * Each receiver is guarded by its null field, so a repeated onStart without onStop does not
	 * register it twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);

		bindAudioService();
		// Binding is asynchronous; cacheConnection sets cacheServiceBound when the service
		// arrives.
		if (!cacheServiceBound && !cacheServiceBinding) {
			cacheServiceBinding = true;
			final Intent cacheStartIntent = new Intent("com.mivorio.dev137436.app610400.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(cacheStartIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		// CANCELLED is registered here but the receiver does nothing for it.
		if (cacheReceiver == null) {
			final IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev137436.app610400.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.mivorio.dev137436.app610400.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}
		if (audioServiceReceiver == null) {
			final IntentFilter receiverFilter = new IntentFilter("com.mivorio.dev137436.app610400.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.mivorio.dev137436.app610400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.mivorio.dev137436.app610400.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.mivorio.dev137436.app610400.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.mivorio.dev137436.app610400.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, receiverFilter);
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev137436.app610400.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev137436.app610400.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	/**
	 * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync, unbinds the player, and detaches the cache from the adapter
	 * before unbinding the cache service. It then unregisters the receivers and drops cached views
	 * and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Podcast22065_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (audioServiceConnected) {
			unbindService(audioConnection);
			audioServiceConnected = false;
			audioServiceBinding = false;
		}
		// The adapter lets go of the cache before the unbind, so rows drawn afterwards never read
		// from a released service.
		final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A color of -1 is ignored, which keeps the previous toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Loads the shared audio layout, whose recycler, track_title and time_current views are
		// looked up elsewhere.
		setContentView(R.layout.audio_main);
	}
}
