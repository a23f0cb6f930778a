/*
 * A mutable record of one cached audio file, changed under the owning map's lock.
 */
package com.gartatec.meguide;

/**
 * One entry of an AudioCacheMap: where the audio file is kept, how far its download got, and
 * whether the file is there to be played.
 */
public class CacheItem
	{
	public enum CacheStatus
		{
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
		}
	
	public String path;
	public CacheStatus status = CacheStatus.READY;
	public int progress;
	public boolean available;
	
	CacheItem( String path )
		{
		this.path = path;
		}
	
	/**
	 * The item of a key that the cache does not hold: no path, not available.
	 */
	static CacheItem empty()
		{
		// A new instance on each call, so a caller that changes it never alters the cache or other
		// callers.
		return new CacheItem( "" );
		}
	}
