/*
 * Process-wide cache of item proxies, keyed by id joined to the proxy's class name. Every read and
 * write first calls checkInit, which builds the shared Guava cache lazily; clear and discard skip
 * work if it was never built.
 */
package com.talnorio.sigmadataentry;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;

import java.util.concurrent.TimeUnit;

public class ItemCache {

	private static Cache<String, ItemProxy> cache;
	private static final Object monitor = new Object();
	
	public final static  ItemProxy get(Class clazz, int id) {
		checkInit();
		// For id 7 the key is "7" followed by the class name; a miss returns null.
		return cache.getIfPresent(id + clazz.getName());
	}
	
	public final static void updateItem(ItemProxy proxy) {
		put(proxy);
	}
	
	public final static ItemProxy get(String className, int id) {
		checkInit();
		return cache.getIfPresent(id + className);
	}
	
	public final static void put(ItemProxy proxy) {
		checkInit();
		cache.put(proxy.getId() + proxy.getClass().getName() , proxy);
	}

	public final static void putIfAbsent(ItemProxy proxy) {
		checkInit();
		ItemProxy retrievedProxy = get(proxy.getClass().getName(), proxy.getId());
		// An entry already stored under this key is kept, not replaced.
		if (retrievedProxy == null) {
			cache.put(proxy.getId() + proxy.getClass().getName() , proxy);
		}
	}
	
	public final static void checkInit() {
		if (cache == null) {
			synchronized (monitor) {
				if (cache == null) {
					// Soft values let the garbage collector drop entries under memory pressure; at
					// most 2000 entries, each expiring a day after last access.
					cache = CacheBuilder.newBuilder()
							.softValues()
							.maximumSize(2000)
							.expireAfterAccess(24, TimeUnit.HOURS)
							.build();
				}
			}
		}
	}
	
	public final static void clear() {
		if (cache != null) {
			cache.invalidateAll();
		}
	}
	
	public final static void discard(ItemProxy proxy) {
		if (cache != null) {
			cache.invalidate(proxy.getId() + proxy.getClass().getName());
		}
	}
}
