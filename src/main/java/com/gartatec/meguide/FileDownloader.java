/*
 * IntentService that downloads one request at a time into a side file and moves it into place once
 * complete. Progress and the outcome go back as local broadcasts that reuse the request intent, so
 * later replies also carry the last progress and error extras. A volatile flag, set when the
 * service is destroyed, stops the copy loop between reads.
 */
package com.gartatec.meguide;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to the file TO_PATH over HTTP(S). Replies DOWNLOADING when it starts, PROGRESS
 * as bytes arrive, then DOWNLOADED, ERROR (with ERROR_MESSAGE) or CANCELLED, each with the
 * request's extras.
 */
public class FileDownloader extends AudioCacheTask
	{
	private static final String BROADCAST = "com.gartatec.meguide.FileDownloader.broadcast.";
	/** The least time, in ms, between two PROGRESS replies. */
	private static final long PROGRESS_INTERVAL = 250;
	
	private volatile boolean cancelled;
	
	public FileDownloader()
		{
		super( "FileDownloader", false );
		}
	
	@Override
	public void onDestroy()
		{
		// Stopping the service cancels a running download
		cancelled = true;
		super.onDestroy();
		}
	
	@Override
	protected void onHandleIntent( Intent intent )
		{
		final File file = new File( intent.getStringExtra( "com.gartatec.meguide.extra.TO_PATH" ) );
		// Written aside and renamed once complete, so a failed download leaves no partial file
		final File partFile = new File( file.getPath() + ".part" );
		// Sent before connecting, so the requester hears of the start even if the connection then
		// fails.
		broadcast( BROADCAST + "DOWNLOADING", intent );
		HttpURLConnection connection = null;
		try
			{
			final URLConnection opened = new URL( intent.getStringExtra( "com.gartatec.meguide.extra.FROM_URI" ) ).openConnection();
			if ( !( opened instanceof HttpURLConnection ) )
				throw new IOException( "Not an HTTP URL: " + opened.getURL() );
			connection = (HttpURLConnection)opened;
			final String accept = intent.getStringExtra( "com.gartatec.meguide.extra.ACCEPT_HEADER" );
			if ( accept != null )
				connection.setRequestProperty( "Accept", accept );
			// Any status outside 200 to 299 fails the download with its code and message.
			final int code = connection.getResponseCode();
			if ( code < 200 || code >= 300 )
				throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() );
			final String contentType = connection.getContentType();
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra( "com.gartatec.meguide.extra.UNACCEPTABLE_MIME_TYPES" );
			// Only the media type is compared, so text/html; charset=utf-8 is checked as
			// text/html.
			if ( contentType != null && unacceptable != null &&
				 unacceptable.contains( contentType.split( ";" )[ 0 ].trim().toLowerCase() ) )
				throw new IOException( "Unacceptable MIME type " + contentType );
			
			// This is -1 when the server sends no length; the full-length progress check below
			// then never matches.
			final long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always report.
			long lastProgressTime = 0;
			file.getParentFile().mkdirs();
			try ( InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( partFile ) )
				{
				final byte[] buffer = new byte[ 8192 ];
				int count;
				while ( !cancelled && ( count = in.read( buffer ) ) > 0 )
					{
					out.write( buffer, 0, count );
					progressBytes += count;
					final long now = System.currentTimeMillis();
					// At most one reply per 250 ms, except that the chunk reaching the full length
					// always reports, so a download of known length ends at 100%.
					if ( now - lastProgressTime >= PROGRESS_INTERVAL || progressBytes == totalBytes )
						{
						lastProgressTime = now;
						intent.putExtra( "com.gartatec.meguide.extra.PROGRESS_BYTES", progressBytes );
						intent.putExtra( "com.gartatec.meguide.extra.TOTAL_BYTES", totalBytes );
						broadcast( BROADCAST + "PROGRESS", intent );
						}
					}
				}
			if ( cancelled )
				{
				// A cancel discards the partial data and never touches the target file.
				partFile.delete();
				broadcast( BROADCAST + "CANCELLED", intent );
				}
			else if ( partFile.renameTo( file ) )
				broadcast( BROADCAST + "DOWNLOADED", intent );
			else
				throw new IOException( "Unable to write " + file );
			}
		catch ( IOException e )
			{
			// Also reached when the rename fails; the side file is removed in every failed case.
			partFile.delete();
			intent.putExtra( "com.gartatec.meguide.extra.ERROR_MESSAGE", e.getMessage() );
			broadcast( BROADCAST + "ERROR", intent );
			}
		finally
			{
			if ( connection != null )
				connection.disconnect();
			}
		}
	}
