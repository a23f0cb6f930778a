/*
 * Background service that marks one key as downloaded, with its file path, in a given cache file
 * and saves that file.
 */
package com.gartatec.meguide;

import android.content.Intent;

import com.gartatec.meguide.CacheItem.CacheStatus;

/**
 * Records a finished download in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one: its registered map, else the map read from the file. Replies SAVED or ERROR, with the
 * request's extras.
 */
public class AudioCacheUpdater extends AudioCacheTask
	{
	public AudioCacheUpdater()
		{
		super( "AudioCacheUpdater", true );
		}
	
	@Override
	protected void onHandleIntent( Intent intent )
		{
		// Any other action is ignored with no reply.
		if ( !"com.gartatec.meguide.AudioCacheUpdater.action.SET_DOWNLOADED".equals( intent.getAction() ) )
			return;
		final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.AUDIO_CACHE_FILENAME" );
		final String key = intent.getStringExtra( "com.gartatec.meguide.extra.KEY" );
		try
			{
			AudioCacheMap map = AudioCacheService.getCache( filename );
			if ( map == null )
				map = readCache( filename );
			map.setItem( key, intent.getStringExtra( "com.gartatec.meguide.extra.PATH" ) );
			// On a registered map this also fires its status callback.
			map.setItemStatus( key, CacheStatus.DOWNLOADED );
			map.setItemAvailable( key, true );
			writeCache( filename, map );
			broadcast( "com.gartatec.meguide.AudioCacheUpdater.broadcast.SAVED", intent );
			}
		catch ( Exception e )
			{
			broadcast( "com.gartatec.meguide.AudioCacheUpdater.broadcast.ERROR", intent );
			}
		}
	}
