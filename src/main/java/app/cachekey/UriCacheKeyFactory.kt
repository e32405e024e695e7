/*
 * Keys a URI by its string form; android.resource URIs also get a hyphen plus a key derived from
 * the current resource configuration.
 */
package app.cachekey

import android.content.ContentResolver
import android.net.Uri

import request.Options

import util.Utils

public class UriCacheKeyFactory : CacheKeyFactory<Uri> {

    override fun getCacheKey(data: Uri, options: Options): String {
        return if (data.scheme == ContentResolver.SCHEME_ANDROID_RESOURCE) {
            data.toString() + "-" + Utils.configurationKey(options.context.resources.configuration)
        } else {
            data.toString()
        }
    }
}
