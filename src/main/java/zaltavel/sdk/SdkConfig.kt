/*
 * Holds the API key, language and dev-mode flag read by every request, and starts local storage
 * once they are set.
 */
package zaltavel.sdk

import android.content.Context
import exception.ConfigException
import storage.AuthStorage

object SdkConfig {
    private var apiKey = ""
    private var apiLang = "en"
    private var devMode = false

    fun getApiKey(): String {
        return apiKey
    }

    fun getApiLang(): String {
        return apiLang
    }

    fun buildUrl(endpoint: String = ""): String {
        // A zaltavel.sdk.baseUrl system property overrides the dev-mode choice; the endpoint is
        // appended directly, e.g. "/api/user/login".
        val baseUrl = System.getProperty("zaltavel.sdk.baseUrl") ?: if (isDevMode()) "https://dev.gameplatform.example" else "https://gameplatform.example"
        return baseUrl + endpoint
    }

    fun init(context: Context) {
        // setApiKey, and setDevMode when needed, must come before this, because the key is checked
        // here and PrefsStore picks its file from dev mode now.
        if (apiKey.isEmpty()) {
            throw ConfigException("API key is not set")
        }

        PrefsStore.init(context)
        // Called only after PrefsStore.init has created the store.
        AuthStorage.restore()
    }

    fun isDevMode(): Boolean {
        return devMode
    }

    fun setDevMode(devMode: Boolean): SdkConfig {
        this.devMode = devMode
        return this
    }

    fun setApiKey(apiKey: String): SdkConfig {
        this.apiKey = apiKey
        return this
    }

    fun setApiLang(apiLang: String): SdkConfig {
        this.apiLang = apiLang
        return this
    }
}
