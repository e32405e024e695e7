/*
 * Keys a file by its path, optionally appending its last-modified time after a colon, so a changed
 * file gets a new key.
 */
package app.cachekey

import request.Options

import java.io.File

public class FileCacheKeyFactory(private val addLastModified: Boolean) : CacheKeyFactory<File> {

    override fun getCacheKey(data: File, options: Options): String {
        return if (addLastModified) "${data.path}:${data.lastModified()}" else data.path
    }
}
