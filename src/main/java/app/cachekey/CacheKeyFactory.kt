/*
 * Turns a data value plus its request options into a string cache key.
 */
package app.cachekey

import request.Options

public interface CacheKeyFactory<T : Any> {
    public fun getCacheKey(data: T, options: Options): String
}
