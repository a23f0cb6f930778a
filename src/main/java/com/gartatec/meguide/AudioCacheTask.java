/*
 * Shared base for the cache's IntentServices, each handling its queued requests one at a time on a
 * worker thread. It supplies the reply broadcast, which echoes the request's extras so the
 * receiver can tell which request it answers. It also holds the JSON read and write of a cache
 * map: one object per key holding path, status, progress and available.
 */
package com.gartatec.meguide;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.gartatec.meguide.CacheItem.CacheStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * The base of the audio cache's helper services: their replies to AudioCacheService, and the file
 * format of a cache map (a JSON object of key to item) that the loader, saver and updater share.
 */
abstract class AudioCacheTask extends IntentService
	{
	/** Whether the service is started with startForegroundService. */
	private final boolean foreground;
	
	AudioCacheTask( String name, boolean foreground )
		{
		super( name );
		this.foreground = foreground;
		}
	
	/**
	 * A service started with startForegroundService shows a quiet notification on the audio cache's
	 * channel while it works.
	 */
	@Override
	public void onCreate()
		{
		super.onCreate();
		// A service started with startForegroundService must call startForeground soon after, or
		// the system ends it.
		if ( foreground )
			startForeground( 2, new NotificationCompat.Builder( this, "audio_cache" )
									.setSmallIcon( android.R.drawable.stat_notify_sync )
									.setOngoing( true )
									.build() );
		}
	
	/**
	 * Broadcasts the action locally, with the request's extras handed back.
	 */
	final void broadcast( String action, Intent request )
		{
		final Intent intent = new Intent( action );
		// A receiver's IntentFilter must include CATEGORY_DEFAULT to match these replies.
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if ( request.getExtras() != null )
			intent.putExtras( request.getExtras() );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
		}
	
	/**
	 * Reads the app file into a new map; FileNotFoundException when there is no such file.
	 */
	final AudioCacheMap readCache( String filename ) throws IOException, JSONException
		{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try ( InputStream in = openFileInput( filename ) )
			{
			final byte[] buffer = new byte[ 8192 ];
			int count;
			// read returns -1 at the end of the file, which ends the loop.
			while ( ( count = in.read( buffer ) ) > 0 )
				bytes.write( buffer, 0, count );
			}
		final JSONObject json = new JSONObject( bytes.toString( "UTF-8" ) );
		// Eviction is live while loading: a file with more keys than the default cap loses the
		// keys read first, and their files are deleted.
		final AudioCacheMap map = new AudioCacheMap( AudioCacheService.getDefaultCacheSize(), null );
		for ( Iterator<String> keys = json.keys(); keys.hasNext(); )
			{
			final String key = keys.next();
			final JSONObject item = json.getJSONObject( key );
			map.setItem( key, item.getString( "path" ) );
			// valueOf throws IllegalArgumentException for an unknown status name; both callers
			// catch Exception and reply ERROR.
			map.setItemProgressStatus( key, item.getInt( "progress" ), CacheStatus.valueOf( item.getString( "status" ) ) );
			map.setItemAvailable( key, item.getBoolean( "available" ) );
			}
		return map;
		}
	
	final void writeCache( String filename, AudioCacheMap map ) throws IOException, JSONException
		{
		final JSONObject json = new JSONObject();
		// The JSON is built under the map's lock so no worker changes the map mid-iteration; the
		// slower file write runs after the lock is released.
		synchronized ( map )
			{
			for ( Map.Entry<String, CacheItem> entry : map.entrySet() )
				{
				final CacheItem item = entry.getValue();
				json.put( entry.getKey(), new JSONObject()
											.put( "path", item.path )
											.put( "status", item.status.name() )
											.put( "progress", item.progress )
											.put( "available", item.available ) );
				}
			}
		// MODE_PRIVATE replaces any earlier contents of the file.
		try ( FileOutputStream out = openFileOutput( filename, MODE_PRIVATE ) )
			{
			out.write( json.toString().getBytes( "UTF-8" ) );
			}
		}
	}
