/*
 * Writes the signed-in user and its token to Session and PrefsStore together, rebuilds Session
 * from PrefsStore on restore, and removes everything on clear. The seven keys below are the only
 * ones written, and clear removes that same set before clearing Session.
 */
package storage

import model.AuthResult
import zaltavel.sdk.PrefsStore
import zaltavel.sdk.Session

/**
 * Keeps the signed-in user and its fauth token in PrefsStore, so that SdkConfig.init can bring them
 * back into Session.
 */
object AuthStorage {
    private const val AUTH_TOKEN = "auth_token"
    private const val USER_ID = "user_id"
    private const val LOGIN = "login"
    private const val EMAIL = "email"
    private const val ROLE = "role"
    private const val STATUS = "status"
    private const val DATE_CREATE = "date_create"

    /**
     * Session is updated before PrefsStore. The id is stored as text, so restore has to parse it
     * back.
     */
    fun save(result: AuthResult, fauth: String?) {
        Session.updateFrom(result).setAuthToken(fauth)
        PrefsStore.putString(AUTH_TOKEN, fauth).putString(USER_ID, result.getId().toString())
            .putString(LOGIN, result.getLogin()).putString(EMAIL, result.getEmail())
            .putString(ROLE, result.getRole()).putString(STATUS, result.getStatus())
            .putString(DATE_CREATE, result.getDateCreate())
    }

    fun restore() {
        // Without a stored token, or a user id that parses as an Int, restore returns before
        // touching Session. Any other field that is missing becomes an empty string.
        val token = PrefsStore.getString(AUTH_TOKEN) ?: return
        val userId = PrefsStore.getString(USER_ID)?.toIntOrNull() ?: return
        val result = AuthResult().fill(
            userId,
            PrefsStore.getString(LOGIN).orEmpty(),
            PrefsStore.getString(EMAIL).orEmpty(),
            PrefsStore.getString(ROLE).orEmpty(),
            PrefsStore.getString(STATUS).orEmpty(),
            PrefsStore.getString(DATE_CREATE).orEmpty()
        )
        Session.updateFrom(result).setAuthToken(token)
    }

    fun clear() {
        for (name in listOf(AUTH_TOKEN, USER_ID, LOGIN, EMAIL, ROLE, STATUS, DATE_CREATE)) {
            PrefsStore.remove(name)
        }
        Session.clear()
    }
}
