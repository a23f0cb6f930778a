/*
 * Background service that loads one saved cache file, hands the resulting map to AudioCacheService
 * and answers the requester by local broadcast.
 */
package com.gartatec.meguide;

import android.content.Intent;

import java.io.FileNotFoundException;

/**
 * Reads the cache file FILENAME into a map and registers it with AudioCacheService. Replies LOADED,
 * FILE_NOT_FOUND or ERROR, with the request's extras.
 */
public class AudioCacheLoader extends AudioCacheTask
	{
	public AudioCacheLoader()
		{
		super( "AudioCacheLoader", false );
		}
	
	@Override
	protected void onHandleIntent( Intent intent )
		{
		final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
		try
			{
			AudioCacheService.registerCache( filename, readCache( filename ) );
			broadcast( "com.gartatec.meguide.AudioCacheLoader.broadcast.LOADED", intent );
			}
		catch ( FileNotFoundException e )
			{
			broadcast( "com.gartatec.meguide.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent );
			}
		catch ( Exception e )
			{
			broadcast( "com.gartatec.meguide.AudioCacheLoader.broadcast.ERROR", intent );
			}
		}
	}
