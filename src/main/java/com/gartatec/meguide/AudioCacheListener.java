/*
 * The callback through which a cache map reports each change of an item's download status.
 */
package com.gartatec.meguide;

import com.gartatec.meguide.CacheItem.CacheStatus;

/**
 * What the audio cache tells its owner.
 */
public interface AudioCacheListener
	{
	interface StatusCallback
		{
		void onStatusChanged( String filename, CacheStatus status );
		}
	}
