// Stand-in for the video cache library's CacheListener.
package com.baby.tt.videocache;

import java.io.File;

/**
 * Told, on the main thread, how much of a URL is cached.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
