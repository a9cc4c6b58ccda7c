/*
 * Downloads one URL per queued intent to a file on the worker thread and reports each stage by
 * broadcast: DOWNLOADING, PROGRESS, and then DOWNLOADED, ERROR or CANCELLED. A cancel intent is
 * handled first in onStartCommand on the main thread. It sets volatile flags on the service and on
 * the current ProgressListener, and the worker checks those flags once the download returns. The
 * worker writes currentUrl and progressListener and the cancel path reads them, so a cancel
 * matches only the URL being fetched. A Wi-Fi lock is held while the transfer runs.
 */
package com.mivorio.dev137436.app610400;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * Set by onDestroy or by a matching cancel, and read after downloadFile returns so the result
	 * is reported as CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	private volatile String currentUrl;

	ProgressListener progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}


	@Override
	public void onDestroy()
	{
		this.cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here because the single worker thread is busy with the running download and
			// would only see the cancel after it finished.
			if (action != null && action.equals("com.mivorio.dev137436.app610400.FileDownloader.action.CANCEL")) {
				final String url = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
				// A null URL cancels whatever is running and an empty URL cancels nothing. Any
				// other URL must equal the one in progress.
				if (url == null || url.length() > 0 && url.equals(currentUrl)) {
					this.cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}

					sendCancelled(currentUrl);
					stopSelf();
				}
			}
		}

		// The cancel intent is still queued to the worker, where onHandleIntent discards it.
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand and downloads nothing here.
		if ("com.mivorio.dev137436.app610400.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		currentUrl = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.mivorio.dev137436.app610400.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app610400.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app610400.extra.OVERWRITE", true);
		if (currentUrl == null || toPath == null) {
			sendError(currentUrl, getString(R.string.error_invalid_parameters));
			return;
		}

		File result = downloadFile(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// Cancellation takes precedence over a result, so a partly written file is not announced
		// as downloaded.
		if (cancelled) {
			sendCancelled(currentUrl);
			return;
		}

		// A null result means downloadFile has already broadcast the error.
		if (result != null) {
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", false);
			sendDownloaded(currentUrl, result.getAbsolutePath(), autoplay);
		}
	}


	private File downloadFile(String fromUri, String toPath,
							  String acceptHeader, Collection<String> unacceptableMimeTypes,
							  boolean overwrite)
	{
		if (fromUri == null || toPath == null) return null;

		File outFile = new File(toPath);
		// A directory target gets a filename guessed from the URL, and any other path is used as
		// the file itself. With overwrite off, an existing file is returned at once and reported
		// as downloaded without any network access.
		if (!outFile.isDirectory()) {
			if (!overwrite && outFile.exists()) return outFile;
		} else {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				// This is not an IOException, so it escapes the catch below and propagates out of
				// onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			outFile = new File(outFile, filename);
			if (!overwrite && outFile.exists()) return outFile;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// The lock is not reference-counted, so the single release in finally frees it
				// however many acquires happened.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			final String absoluteOutFilename = outFile.getAbsolutePath();
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev137436.app610400.extra.TO_PATH", absoluteOutFilename);
			sendBroadcast(intent);

			// Each download gets a fresh listener, so a cancel flag from an earlier file does not
			// carry over. onStartCommand and onDestroy reach it through this field.
			progressListener = new ProgressListener(fromUri);

			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
					connection.disconnect();
					// Thrown so that the catch below reports it as an ERROR broadcast carrying
					// this message.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.saveToFile(connection, outFile, progressListener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			sendError(fromUri, e.getMessage());
			return null;
		} finally {
			// Runs on success, on error and on the early throw alike. isHeld covers the case where
			// acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return outFile;
	}


	private void sendDownloaded(String fromUri, String toPath, boolean doAutoplay)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev137436.app610400.extra.TO_PATH", toPath);
		intent.putExtra("com.mivorio.dev137436.app610400.extra.AUTOPLAY", doAutoplay);
		sendBroadcast(intent);
	}


	private void sendError(String url, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev137436.app610400.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}


	private void sendCancelled(String url)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", url);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}


	/**
	 * Totals the received bytes and turns each progress tick into a PROGRESS broadcast until
	 * cancelled.
	 */
	private final class ProgressListener implements HttpUtils.ProgressCallback
	{
		volatile boolean cancelled;
		private String url;
		private long totalBytes;

		ProgressListener(String url)
		{
			this.url = url;
		}

		@Override
		public final void addBytes(long bytes)
		{
			// A running total of the bytes added, sent as TOTAL_BYTES with each progress
			// broadcast.
			totalBytes += bytes;
		}

		@Override
		public final boolean onProgress(long bytes)
		{
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app610400.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app610400.extra.FROM_URI", url);
				intent.putExtra("com.mivorio.dev137436.app610400.extra.PROGRESS_BYTES", bytes);
				intent.putExtra("com.mivorio.dev137436.app610400.extra.TOTAL_BYTES", totalBytes);
				sendBroadcast(intent);
			}
			// Returns the cancel flag so HttpUtils can see a cancel. Once the flag is set, no
			// further progress broadcasts go out.
			return cancelled;
		}
	}
}
