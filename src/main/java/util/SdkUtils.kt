/*
 * extractAuthParams returns what follows the first '?', or null when nothing does.
 */
package util

import android.util.Log

object SdkUtils {
    fun extractAuthParams(url: String?): String? {
        return url?.substringAfter('?', "")?.ifEmpty { null }
    }

    fun log(message: String?) {
        Log.d("ZaltavelSdk", message.toString())
    }
}
