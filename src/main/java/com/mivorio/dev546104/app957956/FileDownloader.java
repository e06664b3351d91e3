/*
 * Downloads one URL to a local file for each queued start intent and reports each stage through
 * local broadcasts. onHandleIntent runs on the IntentService worker thread, reads the extras and
 * calls downloadFile, then sends a finished or cancelled broadcast. downloadFile sends the
 * downloading and error broadcasts itself, and its progress listener sends the progress ones.
 * Cancel intents are acted on in onStartCommand on the main thread before they are queued, so they
 * can stop a running job; the volatile fields and the listener's flag carry that request across
 * threads.
 */
package com.mivorio.dev546104.app957956;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * These three describe the job in progress; the worker thread writes them in onHandleIntent
	 * and onStartCommand reads them on the main thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each downloadFile call; the cancel paths set its flag so the running transfer
	 * sees the stop through onProgress.
	 */
	DownloadProgressListener progressListener;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the listener, so a download still running when the service is
		// destroyed ends as cancelled.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ("com.mivorio.dev546104.app957956.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		// Reset for each job so a cancel that arrived for an earlier job does not stop this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev546104.app957956.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app957956.extra.UNACCEPTABLE_MIME_TYPES");
		// Without this extra, an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app957956.extra.OVERWRITE", true);

		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked after the download returns; a cancelled job gets no finished broadcast even if a
		// file was written.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		// A null result means downloadFile failed and has already sent the error broadcast.
		if (result != null) {
			broadcastFinished(fromUri, result.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (action != null && action.equals("com.mivorio.dev546104.app957956.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("com.mivorio.dev546104.app957956.extra.FROM_URI"); //may be NULL

				long intentTimestamp = intent.getLongExtra("com.mivorio.dev546104.app957956.extra.TIMESTAMP", 0);
				// A zero timestamp on either side counts as unknown and allows the cancel;
				// otherwise a cancel stamped 100 is ignored while a job stamped 200 runs, and one
				// stamped 200 or later stops it.
				boolean isCurrent = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp; //older intents not allowed to cancel newer ones

				// A missing URI cancels whatever is running and an empty one matches nothing;
				// otherwise the URI must equal the running job's URI and the timestamp must be
				// current.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && isCurrent)) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// Sent with the running job's URI, since that is the job being stopped.
					broadcastCancelled(this.fromUri, intent);
					stopSelf();
				}
			}
		}

		// Cancel intents still go to the superclass and are queued, so the start ids stay in order;
		// onHandleIntent skips them.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(String fromUri, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		File result = null;
		if (fromUri == null || to == null) {
			return null;
		}

		File file = new File(to);
		// A directory target gets a file name guessed from the URL.
		if (file.isDirectory()) {
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			} else {
				file = new File(file, filename);
			}
		}

		// With overwrite off, an existing file counts as the result, so onHandleIntent reports it
		// as finished without any network access.
		if (!overwrite && file.exists()) { //file already exists, no need to download
			return file;
		}

		final WifiManager.WifiLock wifiLock;
		{
			final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		}

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in finally frees it; a failed
				// acquire is only logged and the download goes ahead without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			final String filePath = file.getAbsolutePath();

			{
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Starts from the request's extras and then overwrites the URI and path, so
				// receivers get the resolved file path.
				if (originalIntent != null) {
					broadcastIntent.putExtras(originalIntent.getExtras());
				}
				broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.TO_PATH", filePath);

				broadcastManager.sendBroadcast(broadcastIntent);
			}

			// Stored in the field before the transfer starts so that a cancel from onStartCommand
			// or onDestroy can reach it.
			progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
			Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			result = file;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), originalIntent);
		} finally {
			// isHeld skips the release when the acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return result;
	}

	final class DownloadProgressListener implements Downloader.ProgressListener {
		private long totalBytes;
		boolean cancelled;
		private String fromUri;
		private Intent originalIntent;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize() {
			// At least 2 MiB, or 5% of the total when that is larger: a 100,000,000-byte file
			// gives 5,000,000, while a 10,000,000-byte one gives 500,000, so 2,097,152 is used;
			// before setTotalBytes the total is 0 and 2 MiB applies.
			return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			// Progress broadcasts stop once the flag is set, and the flag is returned to the
			// caller on every call.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
			}
			return cancelled;
		}
	}

	/**
	 * Each broadcast helper copies the request's extras first, so the values put afterwards
	 * replace any with the same key.
	 */
	private void broadcastError(String uri, String errorMessage, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(String uri, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent);
		}
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", uri);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastProgress(String uri, long progressBytes, long totalBytes, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastFinished(String uri, String toFile, Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev546104.app957956.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.mivorio.dev546104.app957956.extra.TO_PATH", toFile);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
