/*
 * Adds an entity type, a file type and optional cache states for the artist and the release to the
 * shared item fields. Each cache state has a getter that returns the stored value and another that
 * substitutes a caller-supplied default when none was set.
 */
package uk.co.braratra.android.library.eo;

import java.io.Serializable;

/**
 * Representation of a music item, e.g. release or track.
 */
public class SDIMusicItem extends SDIItem implements Serializable
{
	
	private static final long	serialVersionUID = 3690414897246320984L;
	
	int				entityType;
	int				fileType;
	
	private SDIArtist.CacheState mArtistCacheState;
	private SDIRelease.CacheState mReleaseCacheState;
	
	
	public int getEntityType ()
	{
		return entityType;
	}
	
	public void setEntityType (int entityType)
	{
		this.entityType = entityType;
	}
	
	public int getFileType ()
	{
		return fileType;
	}
	
	public void setFileType (int fileType)
	{
		this.fileType = fileType;
	}
	
	public SDIArtist.CacheState getArtistCacheState ()
	{
		return mArtistCacheState;
	}

	public SDIArtist.CacheState getArtistCacheState (SDIArtist.CacheState defaultValue)
	{
		// Returns the stored state when one was set and defaultValue otherwise, so callers need no
		// null check; the release variant below works the same way.
		return this.mArtistCacheState != null ? mArtistCacheState : defaultValue;
	}
	
	public void setArtistCacheState (SDIArtist.CacheState cacheState)
	{
		this.mArtistCacheState = cacheState;
	}

	public SDIRelease.CacheState getReleaseCacheState ()
	{
		return mReleaseCacheState;
	}
	
	public SDIRelease.CacheState getReleaseCacheState (SDIRelease.CacheState defaultValue)
	{
		return this.mReleaseCacheState != null ? mReleaseCacheState : defaultValue;
	}
	
	public void setReleaseCacheState (SDIRelease.CacheState cacheState)
	{
		this.mReleaseCacheState = cacheState;
	}
}
