/*
 * Runs an Android service that keeps a keyed cache of downloaded audio files and drives the
 * downloading, saving and loading of that cache through other services. Commands arrive as start
 * intents or through the AudioCacheApi methods. Each command starts FileDownloader,
 * AudioCacheSaver or AudioCacheLoader, and their results come back as local broadcasts to four
 * receivers registered in onCreate. The receivers update the active AudioCacheMap in currentMap,
 * track pending downloads and the count that keeps the foreground notification alive, and
 * re-broadcast results under the AudioCache broadcast actions. Maps are shared with the saver and
 * loader through a static registry keyed by cache filename, and comparing lastChangeTime with
 * lastSaveTime decides whether a save is needed.
 */
package com.selberia.radiokediri;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi queries all delegate to currentMap, so their results follow whichever cache
 * was most recently made active.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Set in onCreate; every broadcast this service sends or receives goes through it, so the
	 * broadcast helpers rely on onCreate having run.
	 */
	LocalBroadcastManager localBroadcastManager;
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new ServiceBinder constructed with this service, through which clients
		// reach the AudioCacheApi methods.
		return new ServiceBinder<>(this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Return true if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
		return true;
	}
	

	/**
	 * Process service-specific commands.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // The action string selects one command; an action matching none of the branches does
        // nothing and falls through to the not-sticky return.
        String action = intent.getAction();

		// Starting the service is the whole effect here, since onCreate has already registered the
		// receivers.
		if (action.equals("com.selberia.radiokediri.AudioCache.action.START"))
		{
			// nothing to do
        }
        else if (action.equals("com.selberia.radiokediri.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
            // A missing or empty filename falls back to currentKey; if that is empty too, the name
            // stays empty and startSaving ignores it.
            if (filename == null || filename.length() == 0)
            {
                if (currentKey != null && currentKey.length() > 0)
                {
                    filename = currentKey;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only after a change newer than the last
            // confirmed save, e.g. lastChangeTime 5000 with lastSaveTime 4000 saves, while equal
            // times skip it.
            boolean onlyIfChanged = intent.getBooleanExtra("com.selberia.radiokediri.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges())
            {
                save(filename);
            }
        }
        else if (action.equals("com.selberia.radiokediri.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
            // Same fallback to currentKey as for saving; load() ignores an empty name.
            if (filename == null || filename.length() == 0)
            {
                if (currentKey != null && currentKey.length() > 0)
                {
                    filename = currentKey;
                }
            }
            load(filename);
        }
        else if (action.equals("com.selberia.radiokediri.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if (action.equals("com.selberia.radiokediri.AudioCache.action.DOWNLOAD"))
        {
            // A null or empty FROM_URI makes download() return false without starting anything.
            String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.selberia.radiokediri.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.selberia.radiokediri.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.selberia.radiokediri.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.selberia.radiokediri.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.FROM_URI");
            // deleteCached returns false for a null or empty URI, so such a command has no effect.
            deleteCached(fromUri);
        }
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service to
		// redeliver a command.
		return Service.START_NOT_STICKY;
	}
	

	@Override
    public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}

    @Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first, so result broadcasts sent after this point no longer
		// reach this instance.
		if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
		}
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Because savingFilename was cleared just above, this final save is not skipped as a
        // duplicate of an earlier save. saveCurrent starts the saver only when there are unsaved
        // changes.
        saveCurrent();
		if (currentMap != null)
        {
            // The map can stay reachable through the static registry, so its listeners are
            // detached to keep later changes from calling back into this destroyed service.
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	/**
	 * Filename of the active cache, empty until switchCache sets it. It is the fallback name for
	 * save and load commands and is sent to FileDownloader so results can be matched to the cache
	 * that was active.
	 */
	String currentKey = "";

	/**
	 * Static registry of cache maps by filename, shared across service instances and read by the
	 * saver and loader. It is created lazily by registerCache, so it may be null and readers check
	 * for that.
	 */
	private static Map<String, AudioCacheMap> cacheMap;

	private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads holding the foreground notification. It is incremented in
     * showForegroundNotification and decremented by each finished, cancelled or failed result. It
     * is clamped at zero, where the service saves and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * URIs with an outstanding download; set to null rather than left empty when none remain, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * lastChangeTime is bumped by status changes and completed loads, lastSaveTime only by a
     * confirmed save; hasUnsavedChanges compares them.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * savingFilename and loadingFilename hold the name of the save or load in progress and are
     * empty when idle. They suppress duplicate requests for the same name and let receivers ignore
     * results for other names.
     */
    private String savingFilename;
    private String loadingFilename;
	/**
	 * A load to run once the current save ends; every saver outcome that matches savingFilename
	 * starts it and then clears it.
	 */
	private String pendingLoad = "";

	/**
	 * Optional extra receiver of status changes, called after the broadcast; while null, only the
	 * broadcast is sent.
	 */
	private AudioCacheApi.StatusListener cacheListener;

	/**
	 * Starting capacity for every AudioCacheMap this service creates.
	 */
	static int getDefaultCapacity()
	{
		return 1024;
	}
	
	/**
	 * Turns a map's delete results into broadcasts: DELETED with key and path on success,
	 * otherwise an ERROR carrying the key and a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onDeleteResult(String key, String deletePath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(key, deletePath);
			}
			else
			{
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, deletePath));
			}
		}
		
	};

	/**
	 * Initialized at construction, before onCreate; mapListener is declared above so it is already
	 * set here. The status listener is attached later in onCreate, and onCreate replaces this map
	 * if it is null or the shared EMPTY map.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
	
    /**
     * Every status change in an attached map marks the cache as changed for hasUnsavedChanges and
     * is re-broadcast as STATUS_CHANGE with the enum name and key.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
	    
			// dispatch to listener
			Intent intent = new Intent();
			intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.selberia.radiokediri.extra.STATUS", status.name());
			intent.putExtra("com.selberia.radiokediri.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			
			if (cacheListener != null)
			{
				cacheListener.onStatusChanged(key, status);
			}
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast helper
        // runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The id audio_cache must match the one
        // used in getNotificationBuilder. Low importance with lights, vibration and badge off
        // keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
        {
            currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        }
		currentMap.statusListener = statusListener;

        // Each receiver is created only when absent, so a second onCreate on the same instance
        // does not register twice. This one covers the five FileDownloader outcomes.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selberia.radiokediri.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selberia.radiokediri.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selberia.radiokediri.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selberia.radiokediri.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radiokediri.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selberia.radiokediri.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selberia.radiokediri.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selberia.radiokediri.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared at registration so the first save after start is not mistaken for a
                // duplicate.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selberia.radiokediri.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.selberia.radiokediri.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selberia.radiokediri.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radiokediri.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Listens for AudioCacheUpdater results, which report downloads recorded into a cache
        // other than the active one.
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.selberia.radiokediri.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selberia.radiokediri.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selberia.radiokediri.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
	}
	
	/**
	 * Handles AudioCacheSaver results. Only a result whose filename equals savingFilename is acted
	 * on, so results for earlier saves are ignored. Each matching outcome clears savingFilename
	 * and then starts any pending load, so a queued load waits for the save before it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selberia.radiokediri.AudioCacheSaver.broadcast.SAVED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					// Only a confirmed save advances lastSaveTime; a cancelled or failed save
					// leaves hasUnsavedChanges true, so the next saveCurrent tries again.
					lastSaveTime = System.currentTimeMillis();

					Intent notifyIntent = new Intent();
					notifyIntent.setAction("com.selberia.radiokediri.AudioCache.broadcast.SAVED");
					notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notifyIntent.putExtra("com.selberia.radiokediri.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(notifyIntent);

					// Cleared before the pending load starts, so a later save of the same file is
					// not treated as a duplicate.
					savingFilename = "";

					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						load(pendingLoad);
						pendingLoad = "";
					}
	        	}
	        }
			else if ("com.selberia.radiokediri.AudioCacheSaver.broadcast.CANCELLED".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);

					savingFilename = "";

					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						load(pendingLoad);
						pendingLoad = "";
					}
	        	}
	        }
			else if ("com.selberia.radiokediri.AudioCacheSaver.broadcast.ERROR".equals(action))
	        {
	        	String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();

					savingFilename = "";

					if (pendingLoad != null && pendingLoad.length() > 0)
					{
						load(pendingLoad);
						pendingLoad = "";
					}
	        	}
	        }
		}
	}


	/**
	 * Handles AudioCacheLoader results. A LOADED with MERGE_AND_DELETE folds the loaded cache into
	 * the active one and removes its file. A plain LOADED for currentKey makes the loaded map
	 * active. The other outcomes report an error only for the load in progress.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.selberia.radiokediri.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
				if (filename != null && filename.length() > 0)
				{
					// With this flag, the loaded file is a separate cache whose entries are
					// merged, not a cache to switch to.
					boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radiokediri.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// merge the loaded cache with the current one, then delete its file
						boolean cacheReplaced = false;

						if (filename != null && filename.length() > 0)
						{
							// switch to the new cache
							if (!filename.equals(currentKey))
							{
								// The map must already be registered under filename; if it is not,
								// nothing changes.
								AudioCacheMap map = getCache(filename);
								if (map != null)
								{
									map.deleteListener = mapListener;
									map.statusListener = statusListener;
									cacheReplaced = true;

									if (map != currentMap)
									{
										if (currentMap != null)
										{
											// The current map's entries are copied into the loaded
											// map via copyFrom, and the loaded map then becomes
											// active.
											map.copyFrom(currentMap);
										}
									}
									currentMap = map;
									// The merged map is registered under currentKey rather than
									// filename, so the active cache keeps its name and the next
									// save writes the merged data to the current file.
									registerCache(currentKey, currentMap);

									// delete the cache file
									File fileToDelete = getFileStreamPath(filename);
									final String path = fileToDelete.getAbsolutePath();
									if (fileToDelete.exists())
									{
										// Deletion runs through FileDeleter with an empty
										// callback, so its outcome is not reported.
										new FileDeleter(new FileDeleter.Callback()
										{
											@Override
											public final void onComplete(boolean ret)
											{
											}
										}).execute(path);
									}

									// The merged file is flagged notfound in preferences and
									// dropped from the registry, so later lookups by its name find
									// nothing.
									markNotFound(AudioCacheService.this, filename);
									if (filename != null && filename.length() > 0 && cacheMap != null)
									{
										cacheMap.remove(filename);
									}
								}
							}
						}

						if (cacheReplaced)
						{
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentKey))
					{
						// switchCache with copyData copies the current entries into the loaded map
						// before it becomes active.
						switchCache(filename, true);
						if (filename.equals(pendingLoad))
						{
							pendingLoad = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
					else if (filename.equals(loadingFilename))
					{
						// A completed load for a name that is no longer current is dropped;
						// clearing loadingFilename lets it be requested again.
						loadingFilename = "";
					}
				}
			}
			else if ("com.selberia.radiokediri.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);

					loadingFilename = "";
				}
			}
			else if ("com.selberia.radiokediri.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radiokediri.extra.MERGE_AND_DELETE", false);
				// For a merge, a missing file is only recorded as notfound and no error is
				// broadcast.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null && filename.equals(loadingFilename))
					{
						broadcastError();

						loadingFilename = "";
					}
				}
			}
			else if ("com.selberia.radiokediri.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.selberia.radiokediri.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radiokediri.extra.MERGE_AND_DELETE", false);
				// Merge loads never touch loadingFilename, so their errors are not matched against
				// it.
				if (mergeAndDelete)
				{
					// nothing to do for a merge
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();

					loadingFilename = "";
				}
			}
		}
	}

    /**
     * Handles AudioCacheUpdater results for downloads that ended while another cache was active.
     * For a pending URI, each outcome removes it from pendingDownloads and releases one active
     * download. Reaching zero saves the current cache and drops the foreground notification.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.selberia.radiokediri.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
				String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
                {
					String toPath = intent.getStringExtra("com.selberia.radiokediri.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.selberia.radiokediri.extra.AUTOPLAY", false);
					// Autoplay fires whether or not the URI is pending; a PendingIntent that was
					// cancelled is ignored.
					if (autoplay)
					{
						PendingIntent pendingIntent = intent.getParcelableExtra("com.selberia.radiokediri.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null)
						{
							try
							{
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}

					// A URI already counted down by FileDownloaderReceiver is no longer pending,
					// so it is only re-broadcast and the count is not decremented twice for one
					// download.
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

                        --activeDownloads;
                        // Clamped so extra results cannot drive the count negative: at count 1,
                        // one result gives 0, which saves and removes the notification with
                        // stopForeground(true).
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.selberia.radiokediri.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
				String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.KEY");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							
							saveCurrent();
							stopForeground(true);
						}
					}
				}
            }
            else if ("com.selberia.radiokediri.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.KEY");
                if (fromUri != null && fromUri.length() > 0)
                {
					if (isPending(fromUri))
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}
						
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles FileDownloader broadcasts. currentCacheOnly is true when the download was started
	 * for the active cache; otherwise a result is still applied to the active map if that map
	 * already tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
        @Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
            String filename = intent.getStringExtra("com.selberia.radiokediri.extra.AUDIO_CACHE_FILENAME");
            // E.g. AUDIO_CACHE_FILENAME a with currentKey a gives true; after switchCache to b,
            // the same result gives false.
            boolean currentCacheOnly = filename != null && filename.equals(currentKey);


            if ("com.selberia.radiokediri.FileDownloader.broadcast.DOWNLOADING".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentCacheOnly || currentMap.isTracked(fromUri)))
				{
	        		String canonicalFile = intent.getStringExtra("com.selberia.radiokediri.extra.TO_PATH");

					// DOWNLOADING also marks the URI pending; adding a URI the set already holds
					// leaves it unchanged.
					currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

					broadcastDownloading(fromUri, canonicalFile);
	        	}
	        }
			else if ("com.selberia.radiokediri.FileDownloader.broadcast.DOWNLOADED".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (currentCacheOnly || currentMap.isTracked(fromUri))
					{
						String toPath = intent.getStringExtra("com.selberia.radiokediri.extra.TO_PATH");

						// The entry is marked retained, then the DOWNLOADED status fires
						// statusListener, which records an unsaved change.
						currentMap.setDownloaded(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.selberia.radiokediri.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent pendingIntent = intent.getParcelableExtra("com.selberia.radiokediri.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null)
							{
								try
								{
									pendingIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// Computed before the pending entry is removed below, since isPending
						// would be false afterwards; for the active cache the slot is released
						// regardless.
						boolean hasPendingDownload = currentCacheOnly || isPending(fromUri);

						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						if (hasPendingDownload)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;

								saveCurrent();
								stopForeground(true);
							}
						}

                    }

                    // handle background cache
                    if (!currentCacheOnly)
                    {
                        // different cache, so let the updater record the download
                        String toPath = intent.getStringExtra("com.selberia.radiokediri.extra.TO_PATH");
                        // All three values must be non-empty; otherwise nothing is forwarded to
                        // the updater.
                        boolean argsValid = filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty();
                        if (argsValid)
                        {
                            Intent i = new Intent("com.selberia.radiokediri.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // copy all extras into new intent
                                i.putExtras(intent.getExtras());
                            }

                            // overwrite key and path
                            i.putExtra("com.selberia.radiokediri.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.selberia.radiokediri.extra.KEY", fromUri);
                            i.putExtra("com.selberia.radiokediri.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before; the updater's result arrives at
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
			}
			else if ("com.selberia.radiokediri.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentCacheOnly || currentMap.isTracked(fromUri)))
				{

					// Missing values default to 0. The int casts keep only the low 32 bits, so the
					// sizes shown are exact below 2^31 bytes.
					long progress = intent.getLongExtra("com.selberia.radiokediri.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.selberia.radiokediri.extra.TOTAL_BYTES", 0);

					String toPath = intent.getStringExtra("com.selberia.radiokediri.extra.TO_PATH");
					String title = "";
					if (toPath != null)
					{
						title = toPath;
						
						// get file name
						int index = title.lastIndexOf('/');
						// Keeps the text after the last slash, or after the last backslash if
						// there is no slash; e.g. /data/cache/song.mp3 becomes song.mp3, and a
						// name with neither separator is used whole.
						if (index < 0)
						{
							index = title.lastIndexOf('\\');
						}
						if (index >= 0)
						{
							title = title.substring(index + 1);
						}
					}

					NotificationCompat.Builder builder = getNotificationBuilder()
							.setContentText(title)
							.setProgress((int)total, (int)progress, false);

					Notification notification = builder.build();
					// Uses the same id as startForeground, so progress replaces the foreground
					// notification instead of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.selberia.radiokediri.FileDownloader.broadcast.CANCELLED".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentCacheOnly || currentMap.isTracked(fromUri)))
				{
					// CANCELLED is set even for a URI that is not pending; the slot is released
					// only for the active cache or a pending URI.
					currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

					boolean hasPendingDownload = currentCacheOnly || isPending(fromUri);
					if (hasPendingDownload)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveCurrent();
							stopForeground(true);
						}
					}

				}
	        }
			else if ("com.selberia.radiokediri.FileDownloader.broadcast.ERROR".equals(action))
	        {
	        	String fromUri = intent.getStringExtra("com.selberia.radiokediri.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (currentCacheOnly || currentMap.isTracked(fromUri)))
				{
					currentMap.setStatus(fromUri, CacheItem.Status.ERROR);

					String errorMessage = intent.getStringExtra("com.selberia.radiokediri.extra.ERROR_MESSAGE");
					// A message from the downloader goes out with the URI; without one, a generic
					// ERROR with an empty FILE is sent.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						broadcastErrorFor(fromUri, errorMessage);
					}
					else
					{
						broadcastError();
					}

					boolean hasPendingDownload = currentCacheOnly || isPending(fromUri);
					if (hasPendingDownload)
					{
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;

							saveCurrent();
							stopForeground(true);
						}
					}
	        	}
	        }
		}
	}
	
	/**
	 * Built once and reused, so the start and progress paths update the same builder and change
	 * only the content text and progress.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
			notificationBuilder
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
					;
		}
		
		return notificationBuilder;
	}

    /**
     * Each call takes one active-download slot, and the receivers release it when the download
     * ends; repeated calls with the same id replace the notification.
     */
    private void showForegroundNotification(Notification notification)
	{
		++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    // sends the given text as the file of an error broadcast
    private void broadcastErrorFor(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Names the item and carries a readable message; broadcastError sends the same action with an
     * empty FILE and no message.
     */
    final void broadcastErrorFor(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.selberia.radiokediri.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Sent both for downloads into the active cache and, through the updater receiver, for
     * downloads recorded into another cache.
     */
    final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", key);
		intent.putExtra("com.selberia.radiokediri.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

    final boolean isPending(String fromUri)
	{
		// A null set or a null URI counts as not pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

    final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", key);
		intent.putExtra("com.selberia.radiokediri.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

    private void broadcastDownloading(String fromUri, String canonicalFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", fromUri);
		intent.putExtra("com.selberia.radiokediri.extra.TO_PATH", canonicalFile);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Millisecond timestamps; e.g. a change at 2000 after a save at 1500 counts as unsaved. Both
     * start at 0, so a fresh service has nothing to save until the first change.
     */
    private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentKey, so nothing happens while currentKey is empty.
     */
    private void saveCurrent()
	{
		if (hasUnsavedChanges())
		{
			startSaving(currentKey, currentMap);
		}
    }

    /**
     * The set is created lazily because readers treat null as having no pending downloads.
     */
    private void addPendingDownload(String fromUri)
	{
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
	public final String getCacheDirectory()
	{
		// Empty string when there is no active map.
		String ret = "";
		if (currentMap != null)
		{
			ret = currentMap.getDirectory();
		}
		
		return ret;
	}

    private void broadcastAlreadyInCache(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction("com.selberia.radiokediri.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", key);
		intent.putExtra("com.selberia.radiokediri.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Records in the private preferences file AudioCacheService a flag under notfound_ plus the
     * filename; apply writes it asynchronously. Null or empty names are skipped.
     */
    private static void markNotFound(Context context, String filename)
	{
		if (filename != null && filename.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

    /**
     * A save already in progress for the same filename is skipped; e.g. two SAVE_CACHE commands
     * for a.cache in a row start one saver. savingFilename is set before the start, so the SAVED
     * result can be matched.
     */
    private void startSaving(String filename, AudioCacheMap map)
	{
		if (filename != null && filename.length() > 0 && map != null)
		{
			if (!filename.equals(savingFilename))
			{
				Intent i = new Intent(this, AudioCacheSaver.class);

				// register the cache so the saver can find it
				registerCache(filename, map);

				i.putExtra("com.selberia.radiokediri.extra.FILENAME", filename);
				savingFilename = filename;
				ContextCompat.startForegroundService(this, i);
			}
		}
	}
	
    /**
     * Adds or replaces the map under key, and a null map removes the key; a null or empty key is
     * ignored.
     */
    public static void registerCache(String key, AudioCacheMap map)
	{
		if (key != null && key.length() > 0)
		{
			if (cacheMap == null)
			{
				cacheMap = new ConcurrentHashMap<>();
			}
			
			if (cacheMap != null)
			{
				if (map != null)
				{
					cacheMap.put(key, map);
				}
				else
				{
					cacheMap.remove(key);
				}
			}
		}
	}
	
    /**
     * Returns null for an empty key, a registry not yet created, or an unknown key.
     */
    public static AudioCacheMap getCache(String key)
	{
		AudioCacheMap ret = null;

		if (key != null && key.length() > 0)
		{
			if (cacheMap != null)
			{
				ret = cacheMap.get(key);
			}
		}

		return ret;
	}

	/**
	 * Switch the active cache to a new cache file.
	 */
	final void switchCache(String filename, boolean copyData)
	{
		AudioCacheMap map = getCache(filename);
		// With no registered map, a fresh map becomes active and is registered under filename, and
		// a load is requested to fill it; copyData is not used on this path.
		if (map == null)
		{
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
			currentMap.statusListener = statusListener;

			registerCache(filename, currentMap);
			load(filename);
		}
		else
		{
			// Attaching the listeners makes status changes and delete results of the existing map
			// reach this service.
			map.deleteListener = mapListener;
			map.statusListener = statusListener;

			// copy the entries of the current map into the new one
			if (copyData)
			{
				if (currentMap != null && map != currentMap)
				{
					map.copyFrom(currentMap);
				}
			}
			currentMap = map;
		}

		// Set on both paths, so later saves, downloads and result matching target the new file.
		currentKey = filename;
	}

	final void save(String filename)
	{
		// The name may differ from currentKey; startSaving also registers the active map under
		// that name.
		startSaving(filename, currentMap);
	}

    final void load(String filename)
	{
		// A load for the name already loading is ignored. loadingFilename is set before the start,
		// so LOADED can be matched, and a direct load also clears a pendingLoad for the same name.
		if (filename != null && filename.length() > 0)
		{
			if (!filename.equals(loadingFilename))
			{
				Intent i = new Intent(this, AudioCacheLoader.class);

				i.putExtra("com.selberia.radiokediri.extra.FILENAME", filename);
				loadingFilename = filename;

				startService(i);

				if (filename.equals(pendingLoad))
				{
					pendingLoad = "";
				}
			}
		}
	}

	@Override
	public final boolean isCached(String key)
	{
		boolean ret = false;

		// currentMap is read once into a local, so the null check and the call use the same map
		// even if the active cache is switched meanwhile.
		AudioCacheMap map = currentMap;
		if (map != null)
		{
			ret = map.isCached(key);
		}

		return ret;
	}

	@Override
	public final boolean isTracked(String key)
	{
		boolean ret = false;

		AudioCacheMap map = currentMap;
		if (map != null)
		{
			ret = map.isTracked(key);
		}

		return ret;
	}

	/**
	 * Returns true if the file is already cached on disk, is already pending, or a download was
	 * started. It returns false when the URI is empty, there is no map, or storage is unavailable.
	 */
	@Override
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		boolean ret = false;

		if (!isPending(fromUri))
		{
            AudioCacheMap map = currentMap;
			if (map != null && fromUri != null && fromUri.length() > 0)
			{
				// avoid downloading file if already exists
				if (!overwrite)
				{
					// A cached entry whose file is gone from disk leaves ret false and falls
					// through to a new download.
					if (map.isCached(fromUri))
					{
					    // in case file was deleted
						String toPath = map.getFilePath(fromUri);
						if (new File(toPath).exists())
                        {
                            ret = true;

                            map.setStatus(fromUri, CacheItem.Status.READY);
                            broadcastAlreadyInCache(fromUri, toPath);
                        }
                    }
                }

                if (!ret)
                {
                    if (StorageCheck.isAvailable())
                    {
                        // QUEUED is set first, so listeners see the request before the directory
                        // and path are prepared.
                        map.setStatus(fromUri, CacheItem.Status.QUEUED);

                        new File(map.getDirectory()).mkdirs();
                        // The path is made and stored in the map first, and the intent reads it
                        // back from the map.
                        String toPath = map.makeFilePath(fromUri);
                        map.setFilePath(fromUri, toPath);

                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.selberia.radiokediri.extra.FROM_URI", fromUri);
                        intent.putExtra("com.selberia.radiokediri.extra.TO_PATH", map.getFilePath(fromUri));
                        intent.putExtra("com.selberia.radiokediri.extra.ACCEPT_HEADER", "audio/*");

                        intent.putExtra("com.selberia.radiokediri.extra.AUTOPLAY", autoplay);
                        // currentKey is sent so results can later be matched to the cache that was
                        // active when the download began.
                        intent.putExtra("com.selberia.radiokediri.extra.AUDIO_CACHE_FILENAME", currentKey);
                        intent.putExtra("com.selberia.radiokediri.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                        {
                            intent.putExtra("com.selberia.radiokediri.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets false here; the caller's overwrite flag only
                        // decides whether the cached-file check above runs.
                        intent.putExtra("com.selberia.radiokediri.extra.OVERWRITE", false);
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.selberia.radiokediri.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

						NotificationCompat.Builder builder = getNotificationBuilder()
								.setContentText("");

						Notification notification = builder.build();
						// The slot and foreground notification are taken before the downloader
						// starts, so the service is in the foreground for the whole download.
						showForegroundNotification(notification);

                        startService(intent);

                        // Once marked pending, a repeated call for the same URI returns true
                        // early.
                        addPendingDownload(fromUri);
                        ret = true;
                    }
				}
			}
        }
        else
        {
            // already being downloaded
            ret = true;
        }

		return ret;
	}

	@Override
	public final void setItemStatus(String filename, CacheItem.Status status)
	{
		// Each setter acts on the active map only and does nothing when there is none.
		AudioCacheMap cache = currentMap;
        if (cache != null)
        {
            cache.setStatus(filename, status);
        }
	}

    @Override
    public final void setItemPriority(String filename, int priority)
    {
        AudioCacheMap cache = currentMap;
        if (cache != null)
        {
            cache.setPriority(filename, priority);
        }
    }

    @Override
    public final void setItemStatusPriority(String filename, int priority, CacheItem.Status status)
    {
        AudioCacheMap cache = currentMap;
        if (cache != null)
        {
            cache.setStatusPriority(filename, priority, status);
        }
    }

    @Override
	public final void setItemRetained(String filename, boolean retain)
	{
		// Retention is stored through setDownloaded, the same flag the downloader receiver sets on
		// completion and deleteCached clears.
		AudioCacheMap cache = currentMap;
        if (cache != null)
        {
            cache.setDownloaded(filename, retain);
        }
	}

	@Override
    public final boolean requestDownload(String fromUri)
	{
		// download with no overwrite, no autoplay and no autoplay intent.
		return download(fromUri, false, false, null);
	}

	@Override
    public final boolean deleteCached(String fromUri)
	{
		// Returns true whenever the URI is cached and storage is available, before the
		// asynchronous delete finishes; the outcome arrives later as DELETED or ERROR.
		boolean ret = false;
		
		final AudioCacheMap map = currentMap;
		final String uri = fromUri;
		if (map != null && uri != null && uri.length() > 0)
		{
			if (StorageCheck.isAvailable())
			{
				if (map.isCached(uri))
				{
					// map, uri and path are final so the anonymous callback can use them after
					// this method returns.
					final String path = map.getFilePath(uri);
					if (path != null && path.length() > 0)
					{
						if (new File(path).exists())
						{
							new FileDeleter(new FileDeleter.Callback()
							{
								@Override
								public final void onComplete(boolean success)
								{
									if (success)
									{
										// The callback updates the map checked above, which
										// outlives this service if it is destroyed meanwhile.
										map.setDownloaded(uri, false);
										map.setStatus(uri, CacheItem.Status.READY);
										broadcastDeleted(uri, path);
									}
									else
									{
										broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
									}
								}
								
							}).execute(path);
						}
						else
						{
							// A file already gone from disk only resets the entry, and no
							// broadcast is sent.
							map.setDownloaded(uri, false);
							map.setStatus(uri, CacheItem.Status.READY);
						}
					}

					ret = true;
				}
			}
        }
        
		return ret;
	}

	@Override
	public final CacheItem getItem(String key)
	{
		CacheItem ret;
		
		AudioCacheMap map = currentMap;
		if (map != null)
		{
			ret = map.getItem(key);
		}
		else
		{
			// Falls back to CacheItem.empty() when there is no active map, so this path never
			// returns null.
			ret = CacheItem.empty();
		}

		return ret;
	}

	@Override
    public final String getFilePath(String key)
	{
		// Empty string with no active map; otherwise whatever the map returns for key, and
		// getFileName below works the same way.
		String ret = "";

		AudioCacheMap map = currentMap;
		if (map != null)
		{
			ret = map.getFilePath(key);
		}

		return ret;
	}

	@Override
    public final String getFileName(String key)
	{
		String ret = "";

		AudioCacheMap map = currentMap;
		if (map != null)
		{
			ret = map.getFileName(key);
		}

		return ret;
	}

}
