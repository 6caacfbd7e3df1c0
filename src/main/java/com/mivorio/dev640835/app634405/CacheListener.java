package com.mivorio.dev640835.app634405;

/** Hears a cache entry's state change. */
public interface CacheListener {
	void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
