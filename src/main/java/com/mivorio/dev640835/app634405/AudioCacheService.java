/*
 * Keeps a map of audio downloads keyed by source URI, runs their downloads, and saves the map to a
 * named file or loads it back, all through other services started with intents. Callers use it
 * while bound, through the PendingTask methods and startDownload, or through the actions handled
 * in onStartCommand. Work runs in FileDownloader, AudioCacheSaver and AudioCacheLoader, whose
 * result broadcasts come back to three inner receivers registered in onCreate. Those receivers
 * update the map and send matching AudioCache broadcasts, and each status change in the map is
 * sent out as STATUS_CHANGE. Switching to another cache file first saves the current map, then
 * loads the new file once the save reports back.
 */
package com.mivorio.dev640835.app634405;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Bound clients get this object through ServiceBinder and call it directly, so every PendingTask
 * method just delegates to the current map.
 */
public class AudioCacheService extends Service implements PendingTask
{
	/**
	 * Holds every item's status, path and downloaded flag; a LOADED broadcast replaces it with the
	 * loaded instance and onDestroy sets it to null, after which the delegating methods return
	 * empty defaults. saveCacheFile casts it to AudioCacheMap, and every assignment in this class
	 * stores one.
	 */
	private PendingTask cache = new AudioCacheMap();
	/**
	 * Name of the file the current map was loaded from; it stays empty until a load succeeds, and
	 * while it is empty switchCacheFile loads at once instead of saving first.
	 */
	private String cacheFileName = "";
	/**
	 * File to load once the save started by switchCacheFile reports SAVED, CANCELLED or ERROR;
	 * empty means nothing is waiting.
	 */
	private String pendingFileName ="";
	private boolean saving;
	/**
	 * Name of the save in progress, used both to skip a second save of the same file and to match
	 * the saver's result broadcast; empty when no save is running.
	 */
	private String savingFileName;
	private boolean loading;
	/**
	 * Name of the load in progress, used the same way as savingFileName for the loader.
	 */
	private String loadingFileName;
	private final Handler handler = new Handler();
	/**
	 * Optional client listener that also gets every status change, after the STATUS_CHANGE
	 * broadcast is sent.
	 */
	private CacheListener listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * From API 33 the receiver is registered as not exported, so it only gets broadcasts sent from
	 * inside this app; older versions take no flag.
	 */
	private void registerInternalReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			this.registerReceiver(receiver, filter);
	}

	/**
	 * Passes a snapshot of the map to AudioCacheSaver as a parcelable extra. A null or empty name
	 * does nothing, so onDestroy saves nothing before any file was loaded, and a name equal to
	 * savingFileName is skipped until that save's result clears it.
	 */
	private void saveCacheFile(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && (cache != null) && !fileName.equals(savingFileName))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.mivorio.dev640835.app634405.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.mivorio.dev640835.app634405.extra.FILENAME", fileName);
			saving = true;
			savingFileName = fileName;
			this.startService(intent);
		}
	}

	//region interface PendingTask

	@Override
	public final CacheItem getCacheItem(String fromUri)
	{
		// With no map, as after onDestroy, callers get CacheItem.empty() rather than null.
		return (cache != null) ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? cache.getCacheDirectory() : "";
	}

	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void setItemProgress(String fromUri, int progress)
	{
		if (cache != null) cache.setItemProgress(fromUri, progress);
	}

	@Override
	public final void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status)
	{
		if (cache != null) cache.setItemProgressStatus(fromUri, progress, status);
	}

	@Override
	public final void setItemStatus(String fromUri, CacheItem.CacheState status)
	{
		if (cache != null) cache.setItemStatus(fromUri, status);
	}

	@Override
	public final void setItemPath(String fromUri, String path)
	{
		if (cache != null) cache.setItemPath(fromUri, path);
	}

	@Override
	public final void setItemDownloaded(String fromUri, boolean downloaded)
	{
		if (cache != null) cache.setItemDownloaded(fromUri, downloaded);
	}

	@Override
	public final boolean containsItem(String fromUri)
	{
		return (cache != null) ? cache.containsItem(fromUri) : false;
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return (cache != null) ? cache.isCached(fromUri) : false;
	}

	@Override
	public final CacheItem.CacheState getItemStatus(String fromUri)
	{
		return (cache != null) ? cache.getItemStatus(fromUri) : CacheItem.CacheState.NONE;
	}

	@Override
	public final String getItemPath(String fromUri)
	{
		return (cache != null) ? cache.getItemPath(fromUri) : "";
	}

	@Override
	public final String getItemTempPath(String fromUri)
	{
		return (cache != null) ? cache.getItemTempPath(fromUri) : "";
	}

	@Override
	public final String createItemPath(String fromUri)
	{
		return (cache != null) ? cache.createItemPath(fromUri) : "";
	}

	//endregion

	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay)
	{
		if ((cache == null) || (fromUri == null) || fromUri.length() <= 0) return false;
		if (!overwrite && cache.isCached(fromUri))
		{
			String toPath = cache.getItemPath(fromUri);
			File toFile = new File(toPath);
			// An item can be marked cached while its file is gone, so only a file that exists
			// short-cuts the download; otherwise the code falls through and downloads it again.
			if (toFile.exists())
			{
				cache.setItemStatus(fromUri, CacheItem.CacheState.READY);
				Intent finishedIntent = new Intent();
				finishedIntent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.ALREADY_IN_CACHE");
				finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				finishedIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", fromUri);
				finishedIntent.putExtra("com.mivorio.dev640835.app634405.extra.TO_PATH", toPath);
				finishedIntent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", autoplay);
				this.sendBroadcast(finishedIntent);
				return true;
			}
		}
		// The availability check comes after the cache hit, so an item already on disk is still
		// reported when storage is unavailable.
		if (!CacheSettings.isAvailable()) return false;
		// QUEUED is set before the service starts, so the map's listener reports the item as
		// waiting; the downloader's DOWNLOADING broadcast moves it on.
		cache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
		//Ensure that the directory exists
		File cacheDirectory = new File(cache.getCacheDirectory());
		cacheDirectory.mkdirs();
		// The new path is stored in the item before the intent is built, and TO_PATH is read back
		// from the map so both hold the same value.
		String toPath = cache.createItemPath(fromUri);
		cache.setItemPath(fromUri, toPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.TO_PATH", cache.getItemPath(fromUri));
		intent.putExtra("com.mivorio.dev640835.app634405.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", autoplay);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.OVERWRITE", false);
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev640835.app634405.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		this.startService(intent);
		return true;
	}

	/**
	 * STATUS carries the enum constant's name, so receivers parse it with CacheState.valueOf; FILE
	 * carries the source URI.
	 */
	final void broadcastStatusChange(String fromUri, CacheItem.CacheState status)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev640835.app634405.extra.FILE", fromUri);
		this.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when a save, a load or a
	 * download fails with no message to pass on.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.FILE", "");
		this.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.FILENAME", fileName);
		this.sendBroadcast(intent);
	}

	/**
	 * Starts AudioCacheLoader for the file unless the same file is already loading; the loaded map
	 * arrives in AudioCacheLoaderReceiver. A file that was waiting in pendingFileName is cleared
	 * from it because its load has now started.
	 */
	final void startLoadCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && (cache != null) && !fileName.equals(loadingFileName))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev640835.app634405.extra.FILENAME", fileName);
			loading = true;
			loadingFileName = fileName;
			this.startService(intent);
			if (fileName.equals(pendingFileName)) pendingFileName = "";
		}
	}

	/**
	 * Example: with "a.dat" loaded, switching to "b.dat" stores "b.dat" as pending and saves
	 * "a.dat"; the saver's result for "a.dat" then loads "b.dat", and its LOADED result sets
	 * cacheFileName to "b.dat". Switching to the file already loaded only clears any pending
	 * switch, and an empty name does nothing.
	 */
	public final void switchCacheFile(String fileName)
	{
		if (fileName.length() > 0)
		{
			if (!((cacheFileName == null) || (cacheFileName.length() == 0)))
			{
				if (!fileName.equals(cacheFileName))
				{
					pendingFileName = fileName;
					saveCacheFile(cacheFileName);
				}
				else
				{
					pendingFileName = "";
				}
			}
			else
			{
				startLoadCache(fileName);
			}
		}
	}

	/**
	 * Only an item whose status is DOWNLOADING gets a CANCEL sent to FileDownloader; QUEUED items
	 * and all others are left as they are. The CANCELLED status is set later, when the
	 * downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
	 */
	public final void cancelDownload(String fromUri)
	{
		if ((cache != null) && (fromUri != null) && fromUri.length() > 0)
		{
			CacheItem.CacheState status = cache.getItemStatus(fromUri);
			if (status == CacheItem.CacheState.DOWNLOADING)
			{
				//cancel downloader if it's working on the same file.
				Intent cancelIntent = new Intent("com.mivorio.dev640835.app634405.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", fromUri);
				this.startService(cancelIntent);
			}
		}
	}

	/**
	 * Returns true when the item is marked cached, even if its path is empty or its file is
	 * missing, and false otherwise. An existing file is deleted on a FileDeleteTask, so its
	 * outcome comes only through the DELETED or ERROR broadcast sent from the callback.
	 */
	public final boolean deleteCachedFile(final String fileName)
	{
		if (cache == null) return false;
		if (fileName == null || fileName.length() <= 0) return false;
		if (!CacheSettings.isAvailable()) return false;
		if (cache.isCached(fileName))
		{
			final String path = cache.getItemPath(fileName);
			if ((path != null) && (path.length() > 0))
			{
				File file = new File(path);
				if (file.exists())
				{
					FileDeleteTask task = new FileDeleteTask(
							new FileDeleteTask.FileDeleteCallback()
							{
								@Override
								public final void onResult(boolean deleted)
								{
									if (deleted)
									{
										// After a delete the item stays in the map, marked not
										// downloaded, with status READY.
										cache.setItemDownloaded(fileName, false);
										cache.setItemStatus(fileName, CacheItem.CacheState.READY);
										AudioCacheService.this.broadcastDeleted(fileName, path);
									}
									else
									{
										String message = getString(R.string.unable_to_delete_file, path);
										AudioCacheService.this.broadcastError(fileName, message);
									}
								}
							});
					task.execute(path);
				}
				else
				{
					// The file is already gone, so the item is reset at once; no DELETED broadcast
					// is sent on this path.
					cache.setItemDownloaded(fileName, false);
					cache.setItemStatus(fileName, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}

	private void broadcastDeleted(String fileName, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", fileName);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.TO_PATH", path);
		this.sendBroadcast(intent);
	}

	/**
	 * ERROR with FILE set to the item and the message in ERROR_MESSAGE, the same shape
	 * FileDownloaderReceiver sends when the downloader gives a message.
	 */
	private void broadcastError(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev640835.app634405.extra.FILE", fromUri);
		this.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onCreate()
	{
		// The field initializer already made a map; it is replaced only when null or the shared
		// EMPTY instance, and the status listener is attached either way.
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) cache = new AudioCacheMap();
		cache.setListener(
			new CacheListener()
			{
				@Override
				public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
				{
					AudioCacheService.this.broadcastStatusChange(fromUri, status);
					if (AudioCacheService.this.listener != null)
						AudioCacheService.this.listener.onStatusChanged(fromUri, status);
				}
			}
		);
		// Each receiver is made and registered only if its field is null, and onDestroy
		// unregisters it and sets the field back to null, so the two stay paired.
		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev640835.app634405.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev640835.app634405.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				this.registerInternalReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null)
		{
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev640835.app634405.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev640835.app634405.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev640835.app634405.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				this.registerInternalReceiver(saverReceiver, saverFilter);
				// The saving and loading state is reset here so a name left from an earlier
				// instance cannot block the first save or load.
				saving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				this.registerInternalReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFileName = "";
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the last save, so the saver's result for that save is
		// never handled here.
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		// Saves to the file the map was loaded from; the saving state was cleared just above, so
		// this save is not skipped as a duplicate.
		saveCacheFile(cacheFileName);
		if (cache != null) cache.setListener(null);
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// SAVE_CACHE and LOAD_CACHE fall back to the default cache file name when none is given;
		// START and SET_ITEM do nothing. START_NOT_STICKY means the system does not restart the
		// service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev640835.app634405.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.mivorio.dev640835.app634405.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev640835.app634405_cache.dat";
			saveCacheFile(fileName);
		}
		else if (action.equals("com.mivorio.dev640835.app634405.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
			if (fileName == null || fileName.length() == 0) fileName = "com.mivorio.dev640835.app634405_cache.dat";
			startLoadCache(fileName);
		}
		else if (action.equals("com.mivorio.dev640835.app634405.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev640835.app634405.extra.OVERWRITE", false);
			this.startDownload(fromUri, overwrite, autoplay);
		}
		else if (action.equals("com.mivorio.dev640835.app634405.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
			this.deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Handles the saver's three results alike: each ends the save and starts any pending load, so
	 * a failed or cancelled save still goes on with the file switch. A result whose file name is
	 * not the current savingFileName is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev640835.app634405.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(savedIntent);
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						AudioCacheService.this.startLoadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev640835.app634405.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						AudioCacheService.this.startLoadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.mivorio.dev640835.app634405.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName))
				{
					AudioCacheService.this.broadcastError();
					saving = false;
					savingFileName = "";
					if ((pendingFileName != null) && (pendingFileName.length() > 0))
					{
						AudioCacheService.this.startLoadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A result for a name other than loadingFileName is ignored, so a late broadcast from an older
	 * load cannot replace the map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					cacheFileName = fileName;
					// The loaded map is a new instance with no listener of its own, so the
					// forwarding listener is attached again below, or status changes would no
					// longer be broadcast.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev640835.app634405.extra.AUDIO_CACHE");
					if (fileName.equals(pendingFileName)) pendingFileName = "";
					cache.setListener(
						new CacheListener()
						{
							@Override
							public final void onStatusChanged(String fromUri, CacheItem.CacheState status)
							{
								AudioCacheService.this.broadcastStatusChange(fromUri, status);
								if (AudioCacheService.this.listener != null)
									AudioCacheService.this.listener.onStatusChanged(fromUri, status);
							}
						}
					);
					Intent loadedIntent = new Intent();
					loadedIntent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedIntent.putExtra("com.mivorio.dev640835.app634405.extra.FILENAME", fileName);
					AudioCacheService.this.sendBroadcast(loadedIntent);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastCancelled(fileName);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.mivorio.dev640835.app634405.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName))
				{
					AudioCacheService.this.broadcastError();
					loading = false;
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Relays downloader progress into the map and on to AudioCache broadcasts; a broadcast for a
	 * URI the map does not hold changes nothing.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.TO_PATH");
					// Setting the status also fires STATUS_CHANGE through the map's listener, and
					// the DOWNLOADING broadcast after it also carries the target path.
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.mivorio.dev640835.app634405.extra.TO_PATH", toPath);
					AudioCacheService.this.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.mivorio.dev640835.app634405.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					String toPath = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.TO_PATH");
					// The downloaded flag is set before the status, so a listener that sees
					// DOWNLOADED also finds the item marked downloaded.
					cache.setItemDownloaded(fromUri, true);
					cache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
					Intent finishedIntent = new Intent();
					finishedIntent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.DOWNLOADED");
					finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					finishedIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", fromUri);
					finishedIntent.putExtra("com.mivorio.dev640835.app634405.extra.TO_PATH", toPath);
					finishedIntent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", autoplay);
					AudioCacheService.this.sendBroadcast(finishedIntent);
				}
			}
			else if ("com.mivorio.dev640835.app634405.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					// A cancel produces no separate broadcast here; clients learn of it from the
					// STATUS_CHANGE the status update fires.
					cache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
				}
			}
			else if ("com.mivorio.dev640835.app634405.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri))
				{
					cache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
					String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
					// With a message, FILE names the failed URI; without one, broadcastError sends
					// an empty FILE, so clients cannot tell which download failed.
					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mivorio.dev640835.app634405.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The FILE extra carries the URI and the downloader's message goes in ERROR_MESSAGE.
						errorIntent.putExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.mivorio.dev640835.app634405.extra.FILE", fromUri);
						AudioCacheService.this.sendBroadcast(errorIntent);
					}
					else
					{
						AudioCacheService.this.broadcastError();
					}
				}
			}
		}
	}

}
