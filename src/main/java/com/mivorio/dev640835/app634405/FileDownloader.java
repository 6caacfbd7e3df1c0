/*
 * Downloads one URL per queued intent into a file or directory on the service's worker thread, and
 * reports start, progress, error, cancellation and completion as broadcasts. onStartCommand runs
 * on the main thread and handles a cancel request at once by setting the shared volatile cancelled
 * flags on the service and on the current ProgressListener. It then still hands the intent to the
 * queue, where onHandleIntent skips it. For a download, onHandleIntent reads the extras, calls
 * downloadFile, and then picks the cancelled or downloaded broadcast. downloadFile holds a wifi
 * lock for the transfer and gives HttpDownloads a ProgressListener whose onProgress returns the
 * cancelled flag.
 */
package com.mivorio.dev640835.app634405;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * Written by the worker thread and read by onStartCommand on the main thread to match cancel
	 * requests, so it is volatile.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;
	/**
	 * Replaced for each download; onStartCommand and onDestroy set its flag so the running
	 * transfer sees the cancel through onProgress.
	 */
	ProgressListener progress;
	
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when uri or toPath is null or an IOException occurs. An
     * unguessable filename throws IllegalArgumentException, which is not caught here.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting) {
    	
    	if(uri == null || toPath == null)
    		return null;
    	
        File toFile = new File(toPath);

        // A directory target becomes a file inside it, named from the URL by
        // URLUtil.guessFileName.
        if(toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(uri, null, null);
            if(filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        	toFile = new File(toFile, filename);
        }

        // An existing file is returned untouched with no broadcasts, and onHandleIntent then
        // reports it as downloaded.
        if(!overwriteExisting && toFile.exists()) {
            return toFile;
        }
    	
    	WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Keep wifi on while downloading.
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

    	try
    	{
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees it however it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring fails, the error is only logged and the download goes on;
                    // finally checks isHeld before releasing.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
    		String absoluteToPath = toFile.getAbsolutePath();
    		
    		// Announces the start before any connection is made, giving the resolved absolute
    		// path.
    		Intent intent = new Intent();
    		intent.setAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.DOWNLOADING");
    		intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", uri);
            intent.putExtra("com.mivorio.dev640835.app634405.extra.TO_PATH", absoluteToPath);
            sendBroadcast(intent);

            progress = new ProgressListener(uri);
            ProgressListener listener = progress;
            if (uri == null)
                throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = HttpDownloads.openConnection(uri, acceptHeader, null, 30000, 60000);
	        // A null connection skips the transfer, but toFile is still returned and reported as
	        // downloaded.
	        if(connection != null)
	        {
                if(unacceptableMimeTypes != null && HttpDownloads.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so the catch below sends an ERROR
                    // broadcast with this message and returns null.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

	        	HttpDownloads.download(connection, toFile, listener);
	        }
            
    	}
    	catch(IOException ie)
    	{
            ie.printStackTrace();
    		sendError(uri, ie.getMessage());
    		return null;
    	}
    	finally
    	{
    		// Unlock wifi
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
    	}
    	
    	// Also reached after a transfer stopped by cancellation; onHandleIntent checks cancelled
    	// before trusting this result.
    	return toFile;
    }

    private void sendCancelled(String uri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void sendError(String uri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
    	// Lets a transfer still running on the worker thread see the cancel at its next progress
    	// callback.
    	cancelled = true;
        if(progress != null)
            progress.cancelled = true;
    	
    	super.onDestroy();
    }

    /**
     * One per download; addBytes adds up the running total that onProgress reports.
     */
    private final class ProgressListener implements HttpDownloads.DownloadListener2
    {    
    	private String uri;
    	private long downloadedBytes;
        volatile boolean cancelled;
        
        ProgressListener(String uri)
        {
            this.uri = uri;
        }
        
		@Override
		public boolean onProgress(long bytes) {
			
			if(!cancelled) // Cancellation is a two way thing - stopping
                // downloading on User's behalf or stopping because
                // the service got destroyed.
			{
				Intent intent = new Intent();
		        intent.setAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.PROGRESS");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", uri);
		        intent.putExtra("com.mivorio.dev640835.app634405.extra.PROGRESS_BYTES", bytes);
		        // TOTAL_BYTES is the sum from addBytes, e.g. two addBytes(4096) calls give 8192,
		        // while PROGRESS_BYTES is the argument passed to onProgress.
		        intent.putExtra("com.mivorio.dev640835.app634405.extra.TOTAL_BYTES", downloadedBytes);
		        sendBroadcast(intent);
			}
			
			// Returns true once cancelled, whether the broadcast was sent or not.
			return cancelled;
		}

		@Override
		public void addBytes(long bytes) {
			downloadedBytes += bytes;			
		}
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is queued only so the service stops in turn.
        if ("com.mivorio.dev640835.app634405.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        currentUri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev640835.app634405.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev640835.app634405.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            sendError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File toFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwriteExisting);
        // Cancellation wins over a non-null result, so a stopped transfer is never announced as
        // DOWNLOADED.
        if (cancelled) {
            sendCancelled(currentUri);
        } else if (toFile != null) {
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
            String uri = currentUri;
            String absoluteToPath = toFile.getAbsolutePath();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", uri);
            broadcast.putExtra("com.mivorio.dev640835.app634405.extra.TO_PATH", absoluteToPath);
            broadcast.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", autoplay);
            sendBroadcast(broadcast);
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)  {

        if(intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev640835.app634405.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
                // A null uri cancels whatever is running. A non-empty uri cancels only a matching
                // currentUri, so a cancel for "b" while "a" downloads is ignored. An empty uri
                // matches nothing.
                if (uri == null || (uri.length() > 0 && uri.equals(currentUri))) {
                    cancelled = true;
                    if (progress != null)
                        progress.cancelled = true;

                    sendCancelled(currentUri);

                    stopSelf(); // close down this service
                }
            }
        }

        // Cancel intents are queued here too, which is why onHandleIntent must ignore them.
        return super.onStartCommand(intent, flags, startId);
    }
}
