/*
 * Keeps SDK key-value data in private SharedPreferences, using separate dev and production files
 * chosen when init runs.
 */
package zaltavel.sdk

import android.content.Context
import android.content.SharedPreferences

object PrefsStore {
    /**
     * Stays null until init, so reads give null and writes do nothing before then.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE)
    }

    private fun getPrefsName(): String {
        return if (SdkConfig.isDevMode()) "zaltavel_sdk_dev" else "zaltavel_sdk_prod"
    }

    fun getString(name: String): String? {
        return prefs?.getString(name, null)
    }

    fun putString(name: String, value: String?): PrefsStore {
        // commit writes synchronously before returning.
        prefs?.edit()?.putString(name, value)?.commit()
        return this
    }

    fun remove(name: String): PrefsStore {
        prefs?.edit()?.remove(name)?.commit()
        return this
    }
}
