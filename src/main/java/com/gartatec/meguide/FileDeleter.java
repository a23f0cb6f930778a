/*
 * AsyncTask that deletes the first given path on a background thread and passes the boolean
 * outcome to its callback on the main thread.
 */
package com.gartatec.meguide;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean>
	{
	interface FileDeleteCallback
		{
		void onFileDeleted( boolean success );
		}
	
	private final FileDeleteCallback callback;
	
	FileDeleter( FileDeleteCallback callback )
		{
		this.callback = callback;
		}
	
	@Override
	protected Boolean doInBackground( String... paths )
		{
		// Only the first path is used; the result is false when nothing was deleted.
		return new File( paths[ 0 ] ).delete();
		}
	
	@Override
	protected void onPostExecute( Boolean success )
		{
		if ( callback != null )
			callback.onFileDeleted( success );
		}
	}
