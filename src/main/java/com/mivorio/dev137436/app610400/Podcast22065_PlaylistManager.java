/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one queued
 * intent at a time, and keeps the result in a static field that getPlaylist and setPlaylist share.
 * Each step records its status in a volatile field and also in private SharedPreferences under
 * "STATUS", which the static queries read from any ContextWrapper. Each outcome goes out as a
 * broadcast: loaded, not loaded, expanded, saved, or an error that carries the status name. CANCEL
 * is caught in onStartCommand on the main thread and flags the current loader and expander, so the
 * worker's checks after each step report a cancelled status. EXPAND needs a playlist that LOAD or
 * setPlaylist has already set, and SAVE writes that same static playlist.
 */
package com.mivorio.dev137436.app610400;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app610400.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app610400.Playlist.PlaylistLoader;
import com.mivorio.dev137436.app610400.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast22065_PlaylistManager extends IntentService {

	public Podcast22065_PlaylistManager() {
		super("Podcast22065_PlaylistManager");
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read and change them on the
	 * main thread while onHandleIntent runs on the worker.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
	
	/**
	 * The list is static so it outlives this service instance, which stops itself when its queue
	 * is empty.
	 */
	private static Playlist playlist;
	
	static Playlist getPlaylist() {
		return playlist;
	}
	
	static void setPlaylist(Playlist p) {
		playlist = p;
	}
	
	/**
	 * Returns null when the load is cancelled, ends in ERROR, is stale, or the file is missing.
	 * The cancelled case leaves the status as the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		long loadStart;
		// A new loader is made for each load, so a CANCEL reaches the load that is running now.
		loader = new PlaylistLoader();
		if (null != loader) {
			try {
				// The age is measured from when the read started, not from when it ended.
				loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() ||
					(loader.state == LoadState.ERROR) ){
					result = null;
					if (loader.state == LoadState.ERROR) {
						setStatus(PlaylistLoadStatus.ERROR_LOADING);
					}
				} else {
					// A maxAgeMillis of 0 or less disables the check, and a negative age counts as
					// stale. For example, with a maximum of one day a file loaded 25 hours ago gives
					// STALE and null.
					long age = loadStart - loader.createdAt;
					if ((0 < maxAgeMillis) && ((0 > age) || (age > maxAgeMillis))){
						setStatus(PlaylistLoadStatus.STALE);
					} else {
						result = new Playlist(loader, this);
						setStatus(PlaylistLoadStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// Source file isn't there
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist list, String filename) {
		// A null list, a null filename or an empty filename fails at once, and broadcastError
		// receives the filename as given, which may be null.
		if ((null == list) ||
			(null == filename) ||
			"".equals(filename)) {
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistLoadStatus.SAVING);
		// The status is already SAVING, so onDestroy will not mark this RUNNING loader as
		// cancelled.
		loader = new PlaylistLoader(list);
		if (null != loader) {
			loader.state = LoadState.RUNNING;
			try {
				DataOutputStream dos = null;
				try {
					// openFileOutput with MODE_PRIVATE writes to the app's private files directory
					// and replaces any file of the same name.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
					loader.write(dos);
					loader.state = LoadState.DONE;
				} catch (IOException e) {
					loader.state = LoadState.ERROR;
					throw e;
				} finally {
					if (dos != null) {
						try {
							dos.flush();
						} catch (IOException e) {
							throw e;
						} finally {
							dos.close();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		} else {
			return;
		}
		// This point is reached only after write, flush and close all finish without an
		// IOException.
		setStatus(PlaylistLoadStatus.SAVED);
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * commit writes to disk before it returns, so a getStatus call made right afterwards, from any
	 * component, sees the new value.
	 */
	private void setStatus(PlaylistLoadStatus value) {
		status = value;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The extra carries the current status name, so every caller calls setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != id) {
			intent.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, because onHandleIntent runs queued intents
		// one after another, and a queued cancel would wait for the job it is meant to stop. The
		// intent is still passed to super and later reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			// Handle cancel immediately instead of queuing it
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistLoadStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME");
				// When the intent has no max-age extra, the limit is one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) ||
					("".equals(filename))) {
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist list = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancel overrides a list that did load.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (list != null) {
						if (list != null) {
							Intent notice = new Intent();
							notice.setAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_LOADED");
							notice.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getPlaylist see the new list.
							playlist = list;
							notice.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notice);
						}
					} else {
						// STATUS here may be STALE, NOT_FOUND or ERROR_LOADING.
						Intent notice = new Intent();
						notice.setAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notice.addCategory(Intent.CATEGORY_DEFAULT);
						notice.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.STATUS", status.name());
						notice.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notice);
					}
				}
			} else if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistLoadStatus.EXPANDING);
				Playlist list = null;
				// Work is done on a local copy of the static field, so a setPlaylist call during
				// expansion does not change the source.
				Playlist source = playlist;
				if (source != null) {
					String id = source.id;
					// A missing resource-id extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int fileRes = intent.getIntExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILES_RES_ID", 0);
					int titleRes = intent.getIntExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descRes = intent.getIntExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeRes = intent.getIntExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null filename passes this test because "".equals(null) is false, and a
					// later save then ends in ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
															  saveAfterExpanding);
					}
					if (cancelled) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else {
						if (source != null) {
							Resources res = getResources();
							if (res != null) {
								PlaylistExpander exp = new PlaylistExpander(source.id, source.sourceUrl);
								this.expander = exp;
								if (exp != null) {
									String[] filenames = res.getStringArray(fileRes);
									String[] titles = res.getStringArray(titleRes);
									String[] descriptions = res.getStringArray(descRes);
									String[] trackTypes = res.getStringArray(trackTypeRes);
									// Fill in metadata from source playlist
									exp.headerText = source.headerText;
									exp.title = source.title;
									exp.shuffleMode = source.shuffleMode;
									exp.trackType = source.trackType;
									list = exp.setData(filenames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancel during expansion overrides a built list.
					if ((expander != null) &&
						expander.isCancelled()) {
						setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (list != null) {
						setStatus(PlaylistLoadStatus.EXPANDED);
						if (list != null) {
							Intent notice = new Intent();
							notice.setAction("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							notice.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = list;
							notice.putExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.PLAYLIST_ID", list.id);
							sendBroadcast(notice);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(list, filename);
						}
					} else {
						setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.SAVE".equals(action)) {
				// With no static playlist set, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistLoadStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev137436.app610400.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager.action.CANCEL".equals(action)) {
				// already handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, so a write in progress is not
		// marked cancelled. Otherwise a pending or running loader and expander are cancelled.
		if ((status != PlaylistLoadStatus.SAVING) &&
			(loader != null) &&
			((loader.state == LoadState.PENDING) ||
			 (loader.state == LoadState.RUNNING) ) ) {
			loader.state = LoadState.CANCELLED;
		}
		if ((expander != null) &&
			((expander.state == PlaylistExpander.ExpandState.PENDING) ||
			 ((expander.state == PlaylistExpander.ExpandState.RUNNING) ) ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Nothing in this class resets the flag, so once a CANCEL arrives, later LOAD and EXPAND
	 * intents handled by the same instance report a cancelled status.
	 */
	private volatile boolean cancelled;

	/**
	 * These static queries read the stored status, not the field, and that stored value survives
	 * the process. A LOADING value therefore stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistLoadStatus status = getStatus(ctx);
		return	(status == PlaylistLoadStatus.LOADING) ||
				(status == PlaylistLoadStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistLoadStatus status = getStatus(ctx);
		return	(status == PlaylistLoadStatus.SAVING) ||
				(status == PlaylistLoadStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistLoadStatus status = getStatus(ctx);
		return (status == PlaylistLoadStatus.EXPANDING);
	}
	
	static PlaylistLoadStatus getStatus(ContextWrapper ctx) {
		PlaylistLoadStatus result = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev137436.app610400.Podcast22065.PlaylistManager",
				 MODE_PRIVATE);
		if ((null != prefs) &&
			prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored string is not a
			// PlaylistLoadStatus name. setStatus only ever writes value.name().
			result = PlaylistLoadStatus.valueOf(prefs.getString("STATUS", PlaylistLoadStatus.UNKNOWN.name()));
		}
		return result;
	}
	
}
