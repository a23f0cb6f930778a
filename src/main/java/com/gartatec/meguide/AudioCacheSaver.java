/*
 * Foreground background service that writes a registered cache map to its app file and reports the
 * outcome by local broadcast.
 */
package com.gartatec.meguide;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app file. Replies SAVED or ERROR, with the
 * request's extras.
 */
public class AudioCacheSaver extends AudioCacheTask
	{
	public AudioCacheSaver()
		{
		super( "AudioCacheSaver", true );
		}
	
	@Override
	protected void onHandleIntent( Intent intent )
		{
		final String filename = intent.getStringExtra( "com.gartatec.meguide.extra.FILENAME" );
		final AudioCacheMap map = AudioCacheService.getCache( filename );
		// ERROR stays the reply both when nothing is registered under the name and when writing
		// fails.
		String reply = "com.gartatec.meguide.AudioCacheSaver.broadcast.ERROR";
		if ( map != null )
			{
			try
				{
				writeCache( filename, map );
				reply = "com.gartatec.meguide.AudioCacheSaver.broadcast.SAVED";
				}
			catch ( IOException | JSONException e )
				{
				}
			}
		broadcast( reply, intent );
		}
	}
