/*
 * Keeps an in-memory audio cache map for the current cache filename. It starts downloads through
 * FileDownloader and hands loading and saving of the map to the AudioCacheLoader and
 * AudioCacheSaver services. Four local-broadcast receivers turn the replies of those workers into
 * changes of shared state: savingFilename, loadingFilename, queuedFilename, pendingDownloads and
 * activeDownloads. They then send this service's own AudioCache broadcasts. A static
 * filename-to-map registry lets a loaded map be found by filename for switchCache or a merge. A
 * load requested while a save runs is queued and started once the save reply arrives. When the
 * active download count falls to zero, the service saves if modified and leaves the foreground.
 */
package com.gartatec.meguide;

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

import com.gartatec.meguide.AudioCacheListener.StatusCallback;
import com.gartatec.meguide.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener
	{
	/**
	 * Capacity given to every AudioCacheMap this service creates: in the field initializer, in
	 * switchCache and in onCreate.
	 */
	static int getDefaultCacheSize()
		{
		return 1024;
		}
	
	/**
	 * Handles AudioCacheSaver replies. Only a reply whose filename equals savingFilename counts,
	 * so replies for a save that is no longer current are ignored. Every accepted outcome clears
	 * savingFilename and then starts the load that startLoader queued while the save was running.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			final String action = intent.getAction();
			if ( "com.gartatec.meguide.AudioCacheSaver.broadcast.SAVED".equals( action ) )
				{
				final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
				if ( filename != null && filename.equals( savingFilename ) )
					{
					// Notify that save completed. A change made while it ran keeps the cache modified.
					lastSavedTime = savingStartTime;
					broadcastSaved( filename );
					// Must be cleared before the queued load starts, because startLoader only
					// queues the file again while savingFilename is non-empty.
					savingFilename = "";
					
					if ( queuedFilename != null && queuedFilename.length() > 0 )
						{
						// Start loading pending cache
						startLoader( queuedFilename );
						// startLoader clears queuedFilename itself when it starts the load. This
						// line also clears it when startLoader declined, for example because that
						// file was already loading.
						queuedFilename = "";
						}
					}
				}
			else if ( "com.gartatec.meguide.AudioCacheSaver.broadcast.CANCELLED".equals( action ) )
				{
				final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
				if ( filename != null && filename.equals( savingFilename ) )
					{
					// lastSavedTime is not advanced on cancel, so isModified() stays true and the
					// next saveIfModified tries again.
					broadcastCancelled( filename );
					savingFilename = "";
					
					if ( queuedFilename != null && queuedFilename.length() > 0 )
						{
						// Start loading pending cache
						startLoader( queuedFilename );
						queuedFilename = "";
						}
					}
				}
			else if ( "com.gartatec.meguide.AudioCacheSaver.broadcast.ERROR".equals( action ) )
				{
				final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
				if ( filename != null && filename.equals( savingFilename ) )
					{
					// As with a cancel, a failed save leaves lastSavedTime unchanged, so the cache
					// still counts as modified. The error broadcast carries an empty FILE extra.
					broadcastError();
					savingFilename = "";
					
					if ( queuedFilename != null && queuedFilename.length() > 0 )
						{
						// Start loading pending cache
						startLoader( queuedFilename );
						queuedFilename = "";
						}
					}
				}
			}
		}
		
	/**
	 * Handles AudioCacheLoader replies. The loaded map is not read from the intent. It is looked
	 * up in the static registry by the filename the reply names. A LOADED reply either merges and
	 * deletes (MERGE_AND_DELETE extra) or, for the current or in-flight file, publishes that map.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			final String action = intent.getAction();
			if ( "com.gartatec.meguide.AudioCacheLoader.broadcast.LOADED".equals( action ) )
				{
				final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
				if ( filename != null && filename.length() > 0 )
					{
					if ( intent.getBooleanExtra( "com.gartatec.meguide.extra.MERGE_AND_DELETE", false ) )
						{
						// Merge the cache loaded from the indicated file, then delete the file
						if ( filename != null && filename.length() > 0 && ( !filename.equals( currentFilename ) ) )
							{
							final AudioCacheMap newCache = getCache( filename );
							if ( newCache != null )
								{
								if ( newCache != null )
									{
									newCache.deleteListener = deleteCallback;
									newCache.statusCallback = statusCallback;
									// The current cache's entries are merged into the loaded map,
									// not the other way round. The identity check stops a map from
									// merging into itself.
									if ( newCache != currentCache && currentCache != null )
										newCache.merge( currentCache );
									
									currentCache = newCache;
									
									// Update the currentCache reference for currentFilename
									registerCache( currentFilename, currentCache );
									}
								
								// Delete cache file
								final File file = getFileStreamPath( filename );
								final String filePath = file.getAbsolutePath();
								if ( file.exists() )
									{
									// The result of the delete is not acted on. The not-found flag
									// and the registry removal below happen whether or not
									// deletion succeeds.
									new FileDeleter(new FileDeleter.FileDeleteCallback()
										{
										@Override
										public void onFileDeleted( boolean success )
											{
											}
										}).execute( filePath );
									}
								
								// Remember that there's no cache file and no cache associated with <filename>
								markNotFound( AudioCacheService.this, filename );
								if ( filename != null && filename.length() > 0 && cacheMaps != null )
									cacheMaps.remove( filename );
								
								// Cache map was loaded/merged/deleted
								lastModifiedTime = System.currentTimeMillis();
								broadcastLoaded( filename );
								}
							}
						}
					else if ( filename.equals( currentFilename ) )
						{
						// Make loaded map the current cache
						switchCache( filename, true );
						if ( filename.equals( queuedFilename ) )
							queuedFilename = "";
						// Cache map was loaded
						lastModifiedTime = System.currentTimeMillis();
						broadcastLoaded( filename );
						// loadingFilename is cleared only in this branch and the next, so a LOADED
						// reply in merge mode leaves any in-flight load marked.
						loadingFilename = "";
						}
					else if ( filename.equals( loadingFilename ) )
						{
						// A map loaded for another file stays registered for a later switchCache
						broadcastLoaded( filename );
						loadingFilename = "";
						}
					}
				}
			else if ( "com.gartatec.meguide.AudioCacheLoader.broadcast.CANCELLED".equals( action ) )
				{
				final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
				if ( filename != null && filename.equals( loadingFilename ) )
					{
					// Cancel replies count only for the file recorded in loadingFilename. Other
					// cancels are dropped silently.
					broadcastCancelled( filename );
					loadingFilename = "";
					}
				}
			else if ( "com.gartatec.meguide.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals( action ) )
				{
				final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
				// In merge mode, a missing file is only recorded. No broadcast is sent and
				// loadingFilename is untouched.
				if ( intent.getBooleanExtra( "com.gartatec.meguide.extra.MERGE_AND_DELETE", false ) )
					{
					// No cache to load and delete--remember that there is no file
					markNotFound( AudioCacheService.this, filename );
					}
				else if ( filename != null && filename.equals( loadingFilename ) )
					{
					// For an ordinary load, a missing file becomes a generic error broadcast with
					// an empty FILE extra.
					broadcastError();
					loadingFilename = "";
					}
				}
			else if ( "com.gartatec.meguide.AudioCacheLoader.broadcast.ERROR".equals( action ) )
				{
				final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
				// Loader errors in merge mode are ignored entirely. Otherwise they count only for
				// the file in loadingFilename.
				if ( !intent.getBooleanExtra( "com.gartatec.meguide.extra.MERGE_AND_DELETE", false ) &&
					 filename != null && filename.equals( loadingFilename ) )
					{
					broadcastError();
					loadingFilename = "";
					}
				}
			}
		}

	/**
	 * Handles AudioCacheUpdater replies. That service records downloads that belong to a cache
	 * file other than the current one, and FileDownloaderReceiver starts it. For a key in
	 * pendingDownloads, every outcome removes the key and decrements activeDownloads. At zero, the
	 * service saves and leaves the foreground.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			final String action = intent.getAction();
			if ( "com.gartatec.meguide.AudioCacheUpdater.broadcast.SAVED".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.KEY" );
				if ( key != null && key.length() > 0 )
					{
					final String path = intent.getStringExtra( "com.gartatec.meguide.extra.PATH" );
					// The autoplay PendingIntent is sent before the bookkeeping below, so playback
					// can start before the DOWNLOADED broadcast.
					if ( intent.getBooleanExtra( "com.gartatec.meguide.extra.AUTOPLAY", false ) )
						{
						final PendingIntent autoplayIntent = intent.getParcelableExtra( "com.gartatec.meguide.extra.AUTOPLAY_INTENT" );
						if ( autoplayIntent != null )
							{
							// Automatically start playing this audio file
							try {
								autoplayIntent.send();
								} catch( PendingIntent.CanceledException ex ) {}
							}
						}
					if ( isPending( key ) )
						{
						if ( pendingDownloads != null )
							{
							pendingDownloads.remove( key );
							// pendingDownloads is set to null once empty. addPendingDownload
							// recreates it, and isPending treats null as holding no keys.
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
							}
						broadcastDownloaded( key, path );
						// Update cache and stop service, if no other active downloads
						--activeDownloads;
						// Clamping to zero keeps the counter from going negative when more
						// terminal replies arrive than showForegroundNotification counted.
						if ( activeDownloads <= 0 )
							{
							activeDownloads = 0;
							// Save cache to file
							saveIfModified();
							// Leave the foreground
							stopForeground( true );
							}
						}
					else
						{
						// A key that is not pending is still announced, but it does not touch the
						// counter or the foreground state.
						broadcastDownloaded( key, path );
						}
					}
				}
			else if ( "com.gartatec.meguide.AudioCacheUpdater.broadcast.CANCELLED".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.KEY" );
				if ( key != null && key.length() > 0 )
					{
					if ( isPending( key ) )
						{
						if ( pendingDownloads != null )
							{
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
							}
						// Update cache and stop service, if no other active downloads
						--activeDownloads;
						if ( activeDownloads <= 0 )
							{
							activeDownloads = 0;
							// Save cache to file
							saveIfModified();
							// Leave the foreground
							stopForeground( true );
							}
						}
					}
				}
			else if ( "com.gartatec.meguide.AudioCacheUpdater.broadcast.ERROR".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.KEY" );
				if ( key != null && key.length() > 0 )
					{
					if ( isPending( key ) )
						{
						if ( pendingDownloads != null )
							{
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
							}
						// Update cache and stop service, if no other active downloads
						--activeDownloads;
						if ( activeDownloads <= 0 )
							{
							activeDownloads = 0;
							// Save cache to file
							saveIfModified();
							// Leave the foreground
							stopForeground( true );
							}
						}
					}
				}
			}
		}
		
	/**
	 * Handles FileDownloader replies. A reply is handled when its AUDIO_CACHE_FILENAME extra
	 * equals currentFilename or its key is already in currentCache. Status and availability are
	 * written into currentCache, and terminal replies adjust pendingDownloads and activeDownloads.
	 * A DOWNLOADED reply for another cache file is also forwarded to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
		{
		@Override
		public void onReceive( Context context, Intent intent )
			{
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra( "com.gartatec.meguide.extra.AUDIO_CACHE_FILENAME" );
			// This is false when the extra is missing, so such replies are handled only if
			// currentCache already holds the key.
			final boolean isCurrentFilename = ( ( audioCacheFilename != null ) && audioCacheFilename.equals( currentFilename ) );
			if ( "com.gartatec.meguide.FileDownloader.broadcast.DOWNLOADING".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" );
				if ( key != null && key.length() > 0 )
					{
					// Notify caller of download progress (and assume added to pendingDownloads)
					if ( isCurrentFilename || currentCache.hasItem( key ) )
						{
						final String path = intent.getStringExtra( "com.gartatec.meguide.extra.TO_PATH" );
						// Update cache map item
						currentCache.setItemStatus( key, CacheStatus.DOWNLOADING );
						// Remember any pending downloads
						addPendingDownload( key );
						
						// Broadcast progress
						broadcastDownloading( key, path );
						}
					}
				}
			// This is a separate if, not an else-if. Since an action equals only one string, at
			// most one branch still runs.
			if ( "com.gartatec.meguide.FileDownloader.broadcast.DOWNLOADED".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" );
				if ( key != null && key.length() > 0 )
					{
					boolean isCurrentFilenamePending = false;
					final String path = intent.getStringExtra( "com.gartatec.meguide.extra.TO_PATH" );
					if ( isCurrentFilename || currentCache.hasItem( key ) )
						{
						// Update downloaded status for current cache
						currentCache.setItemAvailable( key, true );
						currentCache.setItemStatus( key, CacheStatus.DOWNLOADED );
						if ( intent.getBooleanExtra( "com.gartatec.meguide.extra.AUTOPLAY", false ) )
							{
							final PendingIntent autoplayIntent = intent.getParcelableExtra( "com.gartatec.meguide.extra.AUTOPLAY_INTENT" );
							if ( autoplayIntent != null )
								{
								// Automatically start playing this audio file
								try {
									autoplayIntent.send();
									} catch( PendingIntent.CanceledException ex ) {}
								}
							}
						// The reply counts against activeDownloads if it is for the current file
						// or its key was pending. For example, a key held by currentCache but
						// downloaded for another file, and never added here, updates the item
						// without touching the counter.
						isCurrentFilenamePending = ( ( isCurrentFilename ) || isPending( key ) );
						if ( pendingDownloads != null )
							{
							pendingDownloads.remove( key );
							if ( pendingDownloads.isEmpty() )
								pendingDownloads = null;
							}
							
						// Notify caller that the download is done
						broadcastDownloaded( key, path );
						
						if ( isCurrentFilenamePending )
							{
							// Update cache and stop service, if no other active downloads
							--activeDownloads;
							if ( activeDownloads <= 0 )
								{
								activeDownloads = 0;
								// Save cache to file
								saveIfModified();
								// Leave the foreground
								stopForeground( true );
								}
							}
						}
					// A DOWNLOADED reply for another file whose key is also in currentCache runs
					// both blocks: the current map is updated, and AudioCacheUpdater records the
					// download in the reply's own cache file.
					if ( !isCurrentFilename )
						{
						// Download belongs to another cache file: let AudioCacheUpdater record it there
						if ( audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
							 key != null && !key.isEmpty() &&
							 path != null && !path.isEmpty() )
							{
							final Intent updateDownloadIntent = new Intent( "com.gartatec.meguide.AudioCacheUpdater.action.SET_DOWNLOADED",
																			null, getApplicationContext(), AudioCacheUpdater.class );
							// All downloader extras, including the autoplay ones, are copied
							// first. The three extras below are then set explicitly.
							if ( intent != null )
								updateDownloadIntent.putExtras( intent.getExtras() );
							updateDownloadIntent.putExtra( "com.gartatec.meguide.extra.AUDIO_CACHE_FILENAME", audioCacheFilename );
							updateDownloadIntent.putExtra( "com.gartatec.meguide.extra.KEY", key );
							updateDownloadIntent.putExtra( "com.gartatec.meguide.extra.PATH", path );
							// The reply arrives at AudioCacheUpdaterReceiver as a SAVED, CANCELLED
							// or ERROR broadcast for the key.
							ContextCompat.startForegroundService( AudioCacheService.this, updateDownloadIntent );
							// Wait for broadcast reply
							}
						}
					}
				}
			else if ( "com.gartatec.meguide.FileDownloader.broadcast.PROGRESS".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" );
				if ( key != null && key.length() > 0 )
					{
					// Notify caller of download progress
					if ( isCurrentFilename || currentCache.hasItem( key ) )
						{
						final long progressBytes = intent.getLongExtra( "com.gartatec.meguide.extra.PROGRESS_BYTES", 0L );
						final long totalBytes = intent.getLongExtra( "com.gartatec.meguide.extra.TOTAL_BYTES", 0L );
						final String path = intent.getStringExtra( "com.gartatec.meguide.extra.TO_PATH" );
						
						// Only the last path segment is shown. "/cache/a/track.mp3" gives
						// "track.mp3". When there is no '/', the last '\\' is used, and a path
						// with neither is shown whole.
						String filename = "";
						if ( path != null )
							{
							filename = path;
							int namePos = 0;
							if ( filename != null && ( ( namePos = filename.lastIndexOf('/') ) >= 0 ||
													   ( namePos = filename.lastIndexOf('\\') ) >= 0 ) )
								filename = filename.substring( namePos + 1 );
							}
						// Byte counts are cast to int for setProgress. If TOTAL_BYTES and
						// PROGRESS_BYTES are missing, both default to 0.
						final Notification notification = getNotificationBuilder()
															.setContentText( filename )
															.setProgress
																( (int)totalBytes, (int)progressBytes, false )
															.build();
						// Update progress on notification
						notificationManager.notify( R.id.audio_download_notification, notification );
						
						}
					}
				}
			else if ( "com.gartatec.meguide.FileDownloader.broadcast.CANCELLED".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" );
				if ( key != null && key.length() > 0 )
					{
					if ( isCurrentFilename || currentCache.hasItem( key ) )
						{
						// Update cache map item
						currentCache.setItemStatus( key, CacheStatus.CANCELLED );
						
						// The CANCELLED status is set for any matching reply. The pending set and
						// the counter change only for the current file or a pending key.
						if ( isCurrentFilename || isPending( key ) )
							{
							if ( pendingDownloads != null )
								{
								pendingDownloads.remove( key );
								if ( pendingDownloads.isEmpty() )
									pendingDownloads = null;
								}
							
							// Update cache and stop service, if no other active downloads
							--activeDownloads;
							if ( activeDownloads <= 0 )
								{
								activeDownloads = 0;
								// Save cache to file
								saveIfModified();
								// Leave the foreground
								stopForeground( true );
								}
							}
						}
					}
				}
			else if ( "com.gartatec.meguide.FileDownloader.broadcast.ERROR".equals( action ) )
				{
				final String key = intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" );
				if ( key != null && key.length() > 0 )
					{
					if ( isCurrentFilename || currentCache.hasItem( key ) )
						{
						// Update cache map item
						currentCache.setItemStatus( key, CacheStatus.ERROR );
						
						String errorMessage = intent.getStringExtra( "com.gartatec.meguide.extra.ERROR_MESSAGE" );
						if ( errorMessage != null && errorMessage.length() > 0 )
							{
							// An error message was returned
							broadcastErrorMessage( errorMessage );
							}
						else
							{
							broadcastError();
							}
						
						if ( isCurrentFilename || isPending( key ) )
							{
							if ( pendingDownloads != null )
								{
								pendingDownloads.remove( key );
								if ( pendingDownloads.isEmpty() )
									pendingDownloads = null;
								}
							
							// Update cache and stop service, if no other active downloads
							--activeDownloads;
							if ( activeDownloads <= 0 )
								{
								activeDownloads = 0;
								// Save cache to file
								saveIfModified();
								// Leave the foreground
								stopForeground( true );
								}
							}
						}
					}
				}
			}
		}
		
	/**
	 * Assigned in onCreate. Every broadcast method and receiver registration needs onCreate to
	 * have run first. Broadcasts stay inside this process.
	 */
	LocalBroadcastManager broadcastManager;
	
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Keys of downloads started by queueDownload or reported as downloading, and not yet finished.
	 * The set is null whenever it is empty.
	 */
	private Set<String> pendingDownloads;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private StatusCallback statusListener;
	
	/**
	 * Non-empty while a save started by startSaver awaits its reply. While it is set, loads are
	 * queued rather than started.
	 */
	private String savingFilename;
	/**
	 * Name of the file the loader is working on. Replies are matched against it, and startLoader
	 * skips a second load of the same name.
	 */
	private String loadingFilename;
	/**
	 * Set to savingStartTime when a save succeeds. For example, if a save starts at 100 and a
	 * status change at 105 sets lastModifiedTime, then after the save lastSavedTime is 100, 105 >
	 * 100, and the cache is still modified.
	 */
	private long lastSavedTime;
	private long savingStartTime;
	private long lastModifiedTime;

	/**
	 * Static, so maps registered here outlive any one service instance. It is created lazily by
	 * registerCache. A ConcurrentHashMap rejects null keys and values, which registerCache avoids.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	
	/**
	 * Incremented once per foreground notification shown by queueDownload, and decremented by
	 * terminal download replies. When it reaches zero, the service saves and leaves the
	 * foreground.
	 */
	private int activeDownloads;
	
	/**
	 * Name under which currentCache is registered and saved. It is empty until switchCache assigns
	 * it.
	 */
	String currentFilename = "";
	/**
	 * Holds at most one queued load. A later request made while saving replaces an earlier one.
	 */
	private String queuedFilename = "";
	/**
	 * Given to every map built here. A deletion reported by AudioCacheMap becomes a DELETED
	 * broadcast, or an ERROR broadcast carrying a localized message with the filename.
	 */
	private AudioCacheMap.DeleteResultListener deleteCallback = new AudioCacheMap.DeleteResultListener()
		{
		@Override
		public void onDeleteResult( String key, String filename, boolean deleted )
			{
			if ( deleted )
				{
				broadcastDeleted( key, filename );
				}
			else
				{
				/* Deleting failed for some reason */
				broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, filename ) );
				}
			}
		};
		
	/**
	 * statusCallback is declared below and is still null when this initializer runs, so onCreate
	 * attaches it to the map.
	 */
	AudioCacheMap currentCache = new AudioCacheMap( getDefaultCacheSize(), deleteCallback );
	
	/**
	 * Each status change raises lastModifiedTime, which marks the cache for saveIfModified. It
	 * then broadcasts STATUS_CHANGE and forwards the change to statusListener when one is set.
	 */
	private StatusCallback statusCallback = new StatusCallback()
		{
		@Override
		public void onStatusChanged( String filename, CacheStatus status )
			{
			lastModifiedTime = System.currentTimeMillis();
			broadcastStatusChanged( filename, status );
			if ( statusListener != null )
				statusListener.onStatusChanged( filename, status );
			}
		};
	
	/**
	 * ArraySet keeps a key once even when DOWNLOADING and queueDownload both add it.
	 */
	private void addPendingDownload( String key )
		{
		if ( pendingDownloads == null )
			pendingDownloads = new ArraySet<String>();
		pendingDownloads.add( key );
		}
	
	/**
	 * Built once and reused. Callers set the content text and progress on each use, so values from
	 * an earlier notification persist in the builder. The "audio_cache" channel it names is
	 * created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
		{
		if ( notificationBuilder == null )
			{
			notificationBuilder = new NotificationCompat.Builder( getApplicationContext(), "audio_cache" )
									.setContentTitle( getString( R.string.status_downloading ) )
									.setCategory( NotificationCompat.CATEGORY_SERVICE )
									.setSmallIcon( android.R.drawable.stat_sys_download )
									.setTicker( "" )
									.setOnlyAlertOnce( true )
									.setOngoing( true )
									.setShowWhen( false );
			}
		return notificationBuilder;
		}
		
	/**
	 * Each call counts one more active download. Repeated calls with the same id update the single
	 * foreground notification.
	 */
	private void showForegroundNotification( Notification notification )
		{
		++activeDownloads;
		startForeground( R.id.audio_download_notification, notification );
		}
		
	/**
	 * A null map removes the entry, and a null or empty filename is ignored. A map may end up
	 * registered under several names.
	 */
	public static void registerCache( String filename, AudioCacheMap cacheMap )
		{
		if ( filename != null && filename.length() > 0 )
			{
			if ( cacheMaps == null )
				cacheMaps = new ConcurrentHashMap<>();
			if ( cacheMaps != null )
				{
				if ( cacheMap != null )
					cacheMaps.put( filename, cacheMap );
				else
					cacheMaps.remove( filename );
				}
			}
		}
		
	/**
	 * Returns null for an empty name, an unknown name, or before anything has been registered.
	 */
	public static AudioCacheMap getCache( String filename )
		{
		return ( filename != null && filename.length() > 0 && cacheMaps != null ?
				 cacheMaps.get( filename ) : null );
		}
		
	/**
	 * Sets loadingFilename before starting AudioCacheLoader, so the loader's replies can be
	 * matched to it. Empty names and the file already loading are ignored. While a save runs, the
	 * name is only queued.
	 */
	final void startLoader( String filename )
		{
		if ( filename != null && filename.length() > 0 &&
			 ( ! filename.equals( loadingFilename ) ) )
			{
			// Don't load if already currently loading <filename>

			if ( savingFilename != null && savingFilename.length() > 0 )
				{
				// A load asked for during a save waits for the save to end
				queuedFilename = filename;
				return;
				}

			// Start loading the file as a cache map
			final Intent intent = new Intent( this, AudioCacheLoader.class );
			intent.putExtra( "com.gartatec.meguide.extra.FILENAME", filename );
			
			loadingFilename = filename;
			startService( intent );
			
			// Pending load started
			if ( filename.equals( queuedFilename ) )
				queuedFilename = "";
			}
		}
		
	/**
	 * Static, so it needs the context passed in. apply() writes the flag to storage
	 * asynchronously.
	 */
	private static void markNotFound( Context context, String filename )
		{
		if ( filename != null && filename.length() > 0 )
			{
			SharedPreferences prefs = context.getSharedPreferences( "AudioCacheService", Context.MODE_PRIVATE );
			if ( prefs != null )
				{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
					{
					editor.putBoolean( "notfound_" + filename, true );
					editor.apply();
					}
				}
			}
		}
		
	/**
	 * The map is registered under filename before AudioCacheSaver starts, and the saver's intent
	 * carries only that filename. A second save of the same name is skipped while it runs.
	 * Starting a save of another name replaces savingFilename, so the earlier save's reply no
	 * longer matches.
	 */
	private void startSaver( String filename, AudioCacheMap newCache )
		{
		if ( filename != null && filename.length() > 0 &&
			 newCache != null &&
			 !( filename.equals( savingFilename ) ) )
			{
			final Intent intent = new Intent( this, AudioCacheSaver.class );
			registerCache( filename, newCache );
			intent.putExtra( "com.gartatec.meguide.extra.FILENAME", filename );
			savingFilename = filename;
			savingStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService( this, intent );
			}
		}
		
	/**
	 * With no map registered, a new empty map becomes current at once and a load starts. Its
	 * LOADED reply calls switchCache again, which finds the registered map and merges into it.
	 * updateCurrentPath false installs a found map without merging the current entries into it.
	 * currentFilename changes in both cases.
	 */
	final void switchCache( String newFilename, boolean updateCurrentPath )
		{
		// Get the cache map associated with the new filename
		AudioCacheMap newCache = getCache( newFilename );
		if ( newCache == null )
			{
			// Create a new cache map and make it the current cache
			currentCache = new AudioCacheMap( getDefaultCacheSize(), deleteCallback );
			currentCache.statusCallback = statusCallback;
			
			registerCache( newFilename, currentCache );
			
			// Load cache from file with current filename
			startLoader( newFilename );
			}
		else
			{
			// Cache map loaded, so merge and set as current
			newCache.deleteListener = deleteCallback;
			newCache.statusCallback = statusCallback;
			
			// Merge current cache with loaded cache
			if ( updateCurrentPath && currentCache != null && newCache != currentCache )
				{
				newCache.merge( currentCache );
				}
			// Make loaded cache the current cache
			currentCache = newCache;
			}

		// Remember current filename for later save
		currentFilename = newFilename;
		}
		
	/**
	 * May save under a name other than currentFilename. currentFilename and the registry entry for
	 * currentFilename stay as they are, apart from the new registration.
	 */
	final void startSave( String newFilename )
		{
		if ( currentCache != null )
			startSaver( newFilename, currentCache );
		}
		
	/**
	 * Saves only under currentFilename, and only when lastModifiedTime is newer than
	 * lastSavedTime.
	 */
	private void saveIfModified()
		{
		if ( isModified() )
			startSaver( currentFilename, currentCache );
		}
		
	/**
	 * This method and the delegates below fall back to an empty item, false, or "" once onDestroy
	 * has set currentCache to null.
	 */
	public final CacheItem getItem( String key )
		{
		if ( currentCache != null )
			return currentCache.getItem( key );
		else
			return CacheItem.empty();
		}
		
	public final boolean hasItem( String key )
		{
		if ( currentCache != null )
			return currentCache.hasItem( key );
		else
			return false;
		}
		
	public final String getItemPath( String key )
		{
		if ( currentCache != null )
			return currentCache.getItemPath( key );
		else
			return "";
		}
		
	public final void setItemProgress( String key, int progress )
		{
		if ( currentCache != null )
			currentCache.setItemProgress( key, progress );
		}
		
	public final void setItemProgressStatus( String key, int progress, CacheStatus status )
		{
		if ( currentCache != null )
			currentCache.setItemProgressStatus( key, progress, status );
		}
		
	public final void setItemStatus( String key, CacheStatus status )
		{
		if ( currentCache != null )
			currentCache.setItemStatus( key, status );
		}
		
	public final void setItemAvailable( String key, boolean present )
		{
		if ( currentCache != null )
			currentCache.setItemAvailable( key, present );
		}
		
	public final String getCacheDirectory()
		{
		if ( currentCache != null )
			return currentCache.getCacheDirectory();
		else
			return "";
		}
		
	public final boolean isItemCached( String key )
		{
		if ( currentCache != null )
			return currentCache.isItemCached( key );
		else
			return false;
		}
		
	public final String getItemFileName( String key )
		{
		if ( currentCache != null )
			return currentCache.getItemFileName( key );
		else
			return "";
		}
		
	/**
	 * Plain request: no overwrite, no autoplay, no PendingIntent.
	 */
	public final boolean requestDownload( String key )
		{
		return queueDownload( key, false, false, null );
		}
		
	/**
	 * Returns true when the key is already pending, already cached with its file on disk (READY
	 * plus ALREADY_IN_CACHE), or a download was sent. Returns false for an empty key, no current
	 * cache, or no network. overwrite only skips the cached check here.
	 */
	public final boolean queueDownload( String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent )
		{
		if ( isPending(key) )
			return true;

		if ( currentCache != null && key != null && key.length() > 0 )
			{
			// Check if already there, unless overwrite requested
			if ( !overwrite && currentCache.isItemCached( key ) )
				{
				String filename = currentCache.getItemPath( key );
				// A cached entry whose file is gone falls through and is downloaded again.
				if ( new File( filename ).exists() )
					{
					// File is ready! Update status
					currentCache.setItemStatus( key, CacheStatus.READY );
					broadcastAlreadyInCache( key, filename );
					// Download request done
					return true;
					}
				}
				
			// Check if network is available
			if ( NetworkChecker.isOnline() )
				{
				// Update download status
				currentCache.setItemStatus( key, CacheStatus.QUEUED );
				// Ensure cache directory exists
				new File( currentCache.getCacheDirectory() ).mkdirs();
				// Make up a path for the item and add it to the cache before starting to download
				String filename = currentCache.createItemPath( key );
				// The path is created and stored in the map before downloading. The TO_PATH extra
				// reads it back from the map, and replies carry it back.
				currentCache.setItem( key, filename );
					
				// Start downloading <key> to its path
				Intent intent = new Intent( this, FileDownloader.class );
				intent.putExtra( "com.gartatec.meguide.extra.FROM_URI", key );
				intent.putExtra( "com.gartatec.meguide.extra.TO_PATH", currentCache.getItemPath( key ) );
				intent.putExtra( "com.gartatec.meguide.extra.ACCEPT_HEADER", "audio/*" );
				intent.putExtra( "com.gartatec.meguide.extra.AUTOPLAY", autoplay );
				intent.putExtra( "com.gartatec.meguide.extra.AUDIO_CACHE_FILENAME", currentFilename );
				intent.putExtra( "com.gartatec.meguide.extra.TIMESTAMP", System.currentTimeMillis() );
				if ( autoplayIntent != null )
					intent.putExtra( "com.gartatec.meguide.extra.AUTOPLAY_INTENT", autoplayIntent );
				// The downloader is always sent false, whatever the overwrite argument.
				intent.putExtra( "com.gartatec.meguide.extra.OVERWRITE", false );
				
				// Exclude getting HTML pages
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add( "text/html" );
				intent.putStringArrayListExtra( "com.gartatec.meguide.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes );
				
				// Make sure notification is shown while processing
				showForegroundNotification( getNotificationBuilder().setContentText( "" ).build() );
				startService( intent );
				// Add pending download
				addPendingDownload( key );
				// Request sent
				return true;
				}
			}

		return false;
		}
	/**
	 * Needs a cached item, a non-empty key and network access. It returns true whenever those
	 * hold, even if the path is empty or the later file delete fails. The real outcome arrives as
	 * a DELETED or ERROR broadcast.
	 */
	public final boolean deleteItem( String key )
		{
		if ( currentCache != null && key != null && key.length() > 0 && NetworkChecker.isOnline() &&
			 currentCache.isItemCached( key ) )
			{
			String path = currentCache.getItemPath( key );
			if ( path != null && path.length() > 0 )
				{
				// Check if file exists locally
				if ( new File( path ).exists() )
					{
					new FileDeleter( new FileDeleter.FileDeleteCallback()
						{
						@Override
						public void onFileDeleted( boolean success )
							{
							if ( success )
								{
								// The callback runs after FileDeleter finishes and uses whatever
								// currentCache is at that time.
								currentCache.setItemAvailable( key, false );
								currentCache.setItemStatus( key, CacheStatus.READY );
								broadcastDeleted( key, path );
								}
							else
								{
								broadcastErrorMessage( key, getString( R.string.unable_to_delete_file, path ) );
								}
							}
						} ).execute( path );
					}
				else
					{
					// The file is already gone, so the item is marked absent and READY without a
					// DELETED broadcast.
					currentCache.setItemAvailable( key, false );
					currentCache.setItemStatus( key, CacheStatus.READY );
					}
				}
				
			return true;
			}
		else
			return false;
		}
		
	private void broadcastAlreadyInCache( String key, String path )
		{
		// Each outgoing broadcast carries CATEGORY_DEFAULT. A listener's filter must include that
		// category, since every category on an intent has to appear in the filter.
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.ALREADY_IN_CACHE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.gartatec.meguide.extra.FROM_URI", key );
		intent.putExtra( "com.gartatec.meguide.extra.TO_PATH", path );
		broadcastManager.sendBroadcast( intent );
		}
		
	private void broadcastDownloading( String key, String path )
		{
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.DOWNLOADING" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.gartatec.meguide.extra.FROM_URI", key );
		intent.putExtra( "com.gartatec.meguide.extra.TO_PATH", path );
		broadcastManager.sendBroadcast( intent );
		}
		
	final void broadcastDownloaded( String key, String filename )
		{
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.DOWNLOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.gartatec.meguide.extra.FROM_URI", key );
		intent.putExtra( "com.gartatec.meguide.extra.TO_PATH", filename );
		broadcastManager.sendBroadcast( intent );
		}
		
	final void broadcastDeleted( String key, String filename )
		{
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.DELETED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.gartatec.meguide.extra.FROM_URI", key );
		intent.putExtra( "com.gartatec.meguide.extra.TO_PATH", filename );
		broadcastManager.sendBroadcast( intent );
		}
		
	private void broadcastStatusChanged( String key, CacheStatus status )
		{
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.STATUS_CHANGE" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The key travels in the FILE extra and the status as its enum constant name.
		intent.putExtra( "com.gartatec.meguide.extra.STATUS", status.name() );
		intent.putExtra( "com.gartatec.meguide.extra.FILE", key );
		broadcastManager.sendBroadcast( intent );
		}
		
	private void broadcastSaved( String filename )
		{
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.SAVED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.gartatec.meguide.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
		}
		
	final void broadcastLoaded( String filename )
		{
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.LOADED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.gartatec.meguide.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
		}
		
	final void broadcastCancelled( String filename )
		{
		final Intent intent = new Intent();
		intent.setAction( "com.gartatec.meguide.AudioCache.broadcast.CANCELLED" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.gartatec.meguide.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( intent );
		}

	final void broadcastError()
		{
		Intent error = new Intent();
		error.setAction( "com.gartatec.meguide.AudioCache.broadcast.ERROR" );
		error.addCategory( Intent.CATEGORY_DEFAULT );
		// A generic error carries an empty FILE extra and no ERROR_MESSAGE.
		error.putExtra( "com.gartatec.meguide.extra.FILE", "" );
		broadcastManager.sendBroadcast( error );
		}

	private void broadcastErrorMessage( String error )
		{
		// The message is passed in the file extra
		Intent errorMessage = new Intent();
		errorMessage.setAction( "com.gartatec.meguide.AudioCache.broadcast.ERROR" );
		errorMessage.addCategory( Intent.CATEGORY_DEFAULT );
		errorMessage.putExtra( "com.gartatec.meguide.extra.FILE", error );
		broadcastManager.sendBroadcast( errorMessage );
		}

	final void broadcastErrorMessage( String filename, String error )
		{
		// Unlike the one-argument form, this puts the text in ERROR_MESSAGE and the item key or
		// name in FILE.
		Intent errorMessage = new Intent();
		errorMessage.setAction( "com.gartatec.meguide.AudioCache.broadcast.ERROR" );
		errorMessage.addCategory( Intent.CATEGORY_DEFAULT );
		errorMessage.putExtra( "com.gartatec.meguide.extra.ERROR_MESSAGE", error );
		errorMessage.putExtra( "com.gartatec.meguide.extra.FILE", filename );
		broadcastManager.sendBroadcast( errorMessage );
		}

	private boolean isModified()
		{
		// Strictly greater: a change stamped in the same millisecond the save started counts as
		// saved.
		return lastModifiedTime > lastSavedTime;
		}

	final boolean isPending( String key )
		{
		return ( pendingDownloads != null && key != null && pendingDownloads.contains( key ) );
		}
		
	@Override
	public IBinder onBind( Intent intent )
		{
		// Each bind returns a new ServiceBinder built around this instance.
		return new ServiceBinder<>( this );
		}

	@Override
	public void onCreate()
		{
		super.onCreate();
		
		// Obtained first, because every receiver registration below and every broadcast method use
		// it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
		
		notificationManager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
		
		// Set up channel for dedicated download notifications
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
			NotificationChannel channel =
				new NotificationChannel
					( "audio_cache", getString( R.string.audio_manager_notification_channel ), NotificationManager.IMPORTANCE_LOW );
			channel.setLockscreenVisibility( Notification.VISIBILITY_SECRET );
			channel.setShowBadge( false );
			channel.enableLights( false );
			channel.enableVibration( false );
			notificationManager.createNotificationChannel( channel );
			}
			
		// Check if audio cache has been defined
		if ( currentCache == null || currentCache == AudioCacheMap.EMPTY )
			currentCache = new AudioCacheMap( getDefaultCacheSize(), deleteCallback );
			
		currentCache.statusCallback = statusCallback;
		
		// Each receiver is registered at most once, and its matching in-flight filename starts out
		// empty.
		if ( downloaderReceiver == null )
			{
			IntentFilter filter = new IntentFilter( "com.gartatec.meguide.FileDownloader.broadcast.DOWNLOADED" );
			filter.addAction( "com.gartatec.meguide.FileDownloader.broadcast.DOWNLOADING" );
			filter.addAction( "com.gartatec.meguide.FileDownloader.broadcast.PROGRESS" );
			filter.addAction( "com.gartatec.meguide.FileDownloader.broadcast.CANCELLED" );
			filter.addAction( "com.gartatec.meguide.FileDownloader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			downloaderReceiver = new FileDownloaderReceiver();
			if ( downloaderReceiver != null )
				broadcastManager.registerReceiver( downloaderReceiver, filter );
			}
			
		if ( saverReceiver == null )
			{
			IntentFilter filter = new IntentFilter( "com.gartatec.meguide.AudioCacheSaver.broadcast.SAVED" );
			filter.addAction( "com.gartatec.meguide.AudioCacheSaver.broadcast.CANCELLED" );
			filter.addAction( "com.gartatec.meguide.AudioCacheSaver.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null )
				{
				broadcastManager.registerReceiver( saverReceiver, filter );
				savingFilename = "";
				}
			}
			
		if ( loaderReceiver == null )
			{
			IntentFilter filter = new IntentFilter( "com.gartatec.meguide.AudioCacheLoader.broadcast.LOADED" );
			filter.addAction( "com.gartatec.meguide.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
			filter.addAction( "com.gartatec.meguide.AudioCacheLoader.broadcast.CANCELLED" );
			filter.addAction( "com.gartatec.meguide.AudioCacheLoader.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null )
				{
				broadcastManager.registerReceiver( loaderReceiver, filter );
				loadingFilename = "";
				}
			}

		if ( updaterReceiver == null )
			{
			IntentFilter filter = new IntentFilter( "com.gartatec.meguide.AudioCacheUpdater.broadcast.SAVED" );
			filter.addAction( "com.gartatec.meguide.AudioCacheUpdater.broadcast.CANCELLED" );
			filter.addAction( "com.gartatec.meguide.AudioCacheUpdater.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null )
				broadcastManager.registerReceiver( updaterReceiver, filter );
			}
		}//onCreate()
	
	/**
	 * Receivers are unregistered before the final save. The saver's reply to that save is
	 * therefore not handled by this instance, and savingFilename is left set. currentCache is then
	 * detached, but its map stays in the static registry.
	 */
	@Override
	public void onDestroy()
		{
		if ( downloaderReceiver != null )
			{
			broadcastManager.unregisterReceiver( downloaderReceiver );
			downloaderReceiver = null;
			}
		if ( saverReceiver != null )
			{
			broadcastManager.unregisterReceiver( saverReceiver );
			saverReceiver = null;
			savingFilename = "";
			}
		if ( loaderReceiver != null )
			{
			broadcastManager.unregisterReceiver( loaderReceiver );
			loaderReceiver = null;
			loadingFilename = "";
			}
		if ( updaterReceiver != null )
			{
			broadcastManager.unregisterReceiver( updaterReceiver );
			updaterReceiver = null;
			}
			
		// Save to cache file
		saveIfModified();
		
		// Detach callbacks
		if ( currentCache != null )
			{
			currentCache.statusCallback = null;
			currentCache.deleteListener = null;
			}
		currentCache = null;
		
		super.onDestroy();
		}
		
	@Override
	public void onLowMemory()
		{
		super.onLowMemory();
		}
		
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
		{
		// The intent is read without a null check. START_NOT_STICKY means the system does not
		// restart the service with a null intent after killing it unless intents are pending.
		final String action = intent.getAction();
		if ( "com.gartatec.meguide.AudioCache.action.START".equals( action ) )
			{
			}
		else if ( "com.gartatec.meguide.AudioCache.action.SAVE_CACHE".equals( action ) )
			{
			String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
			// Falls back to currentFilename. If both are empty, startSaver ignores the empty name
			// and nothing is saved.
			if ( ( filename == null || filename.length() == 0 ) &&
					( currentFilename != null && currentFilename.length() > 0 ) )
				{
				// Filename not specified, use current filename
				filename = currentFilename;
				}
			// With ONLY_IF_CHANGED true, a save starts only when isModified() holds. Otherwise the
			// save always starts.
			boolean onlyIfModified = intent.getBooleanExtra( "com.gartatec.meguide.extra.ONLY_IF_CHANGED", false ); 
			if ( ! onlyIfModified || isModified() )
				{
				startSave( filename );
				}
			// Leave rest to the receiver
			}
		else if ( "com.gartatec.meguide.AudioCache.action.LOAD_CACHE".equals( action ) )
			{
			String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
			if ( ( filename == null || filename.length() == 0 ) &&
					( currentFilename != null && currentFilename.length() > 0 ) )
				{
				// Filename not specified, use current filename
				filename = currentFilename;
				}
			// An empty name is ignored by startLoader. The outcome arrives later through
			// AudioCacheLoaderReceiver.
			startLoader( filename );
			// Leave rest to the receiver
			}
		else if ( "com.gartatec.meguide.AudioCache.action.SET_ITEM".equals( action ) )
			{
			}
		else if ( "com.gartatec.meguide.AudioCache.action.DOWNLOAD".equals( action ) )
			{
			String key = intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" );
			boolean overwrite = intent.getBooleanExtra( "com.gartatec.meguide.extra.OVERWRITE", false );
			boolean autoplay = intent.getBooleanExtra( "com.gartatec.meguide.extra.AUTOPLAY", false );
			PendingIntent autoplayIntent = intent.getParcelableExtra( "com.gartatec.meguide.extra.AUTOPLAY_INTENT" );
			// The boolean result is dropped. Callers learn the outcome only through the broadcasts
			// queueDownload and the receivers send.
			queueDownload( key, overwrite, autoplay, autoplayIntent );
			}
		else if ( "com.gartatec.meguide.AudioCache.action.DELETE".equals( action ) )
			{
			String key = intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" );
			// The outcome is reported only through DELETED or ERROR broadcasts.
			deleteItem( key );
			}
		return START_NOT_STICKY;
		}//onStartCommand()
	
	@Override
	public void onTaskRemoved( Intent intent )
		{
		super.onTaskRemoved( intent );
		}

	@Override
	public boolean onUnbind( Intent intent )
		{
		// Returning true makes Android call onRebind, not onBind, when clients bind again.
		return true;
		}

	}
