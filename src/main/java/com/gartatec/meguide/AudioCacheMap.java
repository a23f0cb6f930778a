/*
 * Holds the audio cache as an access-ordered map from URL key to CacheItem, capped at a fixed
 * count. Its methods take the map's own monitor, directly or through getItem, and writeCache locks
 * the same monitor to take its snapshot. Setters create missing items on the fly. Any insert that
 * pushes the count past the cap evicts the least recently touched entry and deletes its file in
 * the background.
 */
package com.gartatec.meguide;

import android.net.Uri;

import com.gartatec.meguide.AudioCacheListener.StatusCallback;
import com.gartatec.meguide.CacheItem.CacheStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: each key (the audio's URL) maps to its CacheItem. It keeps at most
 * <code>size</code> items; past that the least recently used one is dropped and its file deleted.
 * Its methods hold the map's lock, as the helper services write it on their worker threads; even a
 * read changes the access order.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem>
	{
	interface DeleteResultListener
		{
		void onDeleteResult( String key, String filename, boolean deleted );
		}
	
	/**
	 * With a cap of zero every item added is evicted at once, so this map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap( 0, null );
	
	/**
	 * Under java.io.tmpdir, which Android points at the app's cache directory, so that it is known
	 * without a Context.
	 */
	private static final String CACHE_DIRECTORY =
		new File( System.getProperty( "java.io.tmpdir" ), "audio_cache" ).getAbsolutePath();
	
	private final int size;
	/**
	 * Read when a deletion finishes, not when the entry is evicted, so a listener set later still
	 * receives pending results.
	 */
	DeleteResultListener deleteListener;
	/**
	 * Called inside setItemStatus while the lock is held, on whatever thread set the status.
	 */
	StatusCallback statusCallback;
	
	AudioCacheMap( int size, DeleteResultListener deleteListener )
		{
		// Access order, so that the eldest entry is the least recently used one
		super( 16, 0.75f, true );
		this.size = size;
		this.deleteListener = deleteListener;
		}
	
	@Override
	protected boolean removeEldestEntry( final Map.Entry<String, CacheItem> eldest )
		{
		// LinkedHashMap calls this after each insert; with a cap of 3, adding a fourth key makes
		// size() 4 and the eldest is dropped.
		if ( size() <= size )
			return false;
		final String path = eldest.getValue().path;
		// The entry is removed whether or not a file exists; only an existing file is deleted, off
		// the calling thread.
		if ( path != null && new File( path ).exists() )
			{
			new FileDeleter( new FileDeleter.FileDeleteCallback()
				{
				@Override
				public void onFileDeleted( boolean success )
					{
					if ( deleteListener != null )
						deleteListener.onDeleteResult( eldest.getKey(), path, success );
					}
				} ).execute( path );
			}
		return true;
		}
	
	/**
	 * Takes in the items of another map; where both hold a key, the other map's item wins.
	 */
	final synchronized void merge( AudioCacheMap other )
		{
		synchronized ( other )
			{
			putAll( other );
			}
		}
	
	/**
	 * The item of the key, added when the map does not hold it yet.
	 */
	private CacheItem item( String key )
		{
		CacheItem item = get( key );
		if ( item == null )
			{
			item = new CacheItem( "" );
			put( key, item );
			}
		return item;
		}
	
	final synchronized boolean hasItem( String key )
		{
		// containsKey, unlike get, leaves the access order alone, so checking a key does not save
		// it from eviction.
		return containsKey( key );
		}
	
	final synchronized CacheItem getItem( String key )
		{
		final CacheItem item = get( key );
		// A fresh item instead of null, so the getters below need no null check; it is not put
		// into the map.
		return ( item != null ? item : CacheItem.empty() );
		}
	
	final String getItemPath( String key )
		{
		return getItem( key ).path;
		}
	
	final String getItemFileName( String key )
		{
		return new File( getItemPath( key ) ).getName();
		}
	
	final boolean isItemCached( String key )
		{
		return getItem( key ).available;
		}
	
	final synchronized void setItem( String key, String path )
		{
		item( key ).path = path;
		}
	
	final synchronized void setItemStatus( String key, CacheStatus status )
		{
		item( key ).status = status;
		if ( statusCallback != null )
			statusCallback.onStatusChanged( key, status );
		}
	
	final synchronized void setItemProgress( String key, int progress )
		{
		item( key ).progress = progress;
		}
	
	final synchronized void setItemProgressStatus( String key, int progress, CacheStatus status )
		{
		setItemProgress( key, progress );
		// Progress goes first so the status callback already sees the new value; the lock is
		// re-entrant.
		setItemStatus( key, status );
		}
	
	final synchronized void setItemAvailable( String key, boolean available )
		{
		item( key ).available = available;
		}
	
	final String getCacheDirectory()
		{
		return CACHE_DIRECTORY;
		}
	
	/**
	 * A file in the cache directory that is unique for the key and keeps the URL's file name.
	 */
	final String createItemPath( String key )
		{
		final String name = Uri.parse( key ).getLastPathSegment();
		// nameUUIDFromBytes always gives the same UUID for the same key, so a key maps to one
		// file; a URL whose path ends in song.mp3 yields the UUID, an underscore and song.mp3, and
		// one with no path segment ends in _audio.
		return new File( CACHE_DIRECTORY, UUID.nameUUIDFromBytes( key.getBytes( StandardCharsets.UTF_8 ) ) +
								"_" + ( name != null ? name : "audio" ) ).getPath();
		}
	}
