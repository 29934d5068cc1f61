/*
 * Holds the signed-in user's token and profile in memory behind read-only properties, which change
 * only through chainable setters. updateFrom copies profile fields from an AuthResult. update
 * overwrites the profile and refresh token together, and clear empties everything.
 */
package zaltavel.sdk

import model.AuthResult

object Session {
    private var authTokenValue: String? = null
    private var refreshTokenValue: String? = null
    private var userIdValue: Int? = null
    private var emailValue: String? = null
    private var loginValue: String? = null
    private var roleValue: String? = null
    private var statusValue: String? = null

    val authToken: String? get() = authTokenValue
    val refreshToken: String? get() = refreshTokenValue
    val userId: Int? get() = userIdValue
    val email: String? get() = emailValue
    val login: String? get() = loginValue
    val role: String? get() = roleValue
    val status: String? get() = statusValue

    /**
     * Both a token and a user id are needed. A token alone counts as signed out, and so does a
     * user set by updateFrom without setAuthToken.
     */
    fun isAuthenticated(): Boolean {
        return authTokenValue != null && userIdValue != null
    }

    fun updateFrom(result: AuthResult?): Session {
        // A null result leaves every field unchanged, and the auth and refresh tokens are never set
        // here.
        if (result == null) return this

        return setUserId(result.getId()).setLogin(result.getLogin()).setEmail(result.getEmail())
            .setRole(result.getRole()).setStatus(result.getStatus())
    }

    /**
     * Every parameter defaults to null, so any field left out is cleared. For example,
     * update(userId = 5) also nulls login, email, role, status and the refresh token. The auth
     * token is not touched.
     */
    fun update(
        userId: Int? = null,
        login: String? = null,
        email: String? = null,
        role: String? = null,
        status: String? = null,
        refreshToken: String? = null
    ): Session {
        return setUserId(userId).setLogin(login).setEmail(email).setRole(role).setStatus(status)
            .setRefreshToken(refreshToken)
    }

    fun clear(): Session {
        // update() with no arguments nulls the profile and refresh token, then setAuthToken() with
        // its default null clears the token.
        return update().setAuthToken()
    }

    fun setAuthToken(value: String? = null): Session {
        this.authTokenValue = value
        return this
    }

    fun setRefreshToken(value: String?): Session {
        this.refreshTokenValue = value
        return this
    }

    fun setUserId(value: Int?): Session {
        this.userIdValue = value
        return this
    }

    fun setEmail(value: String?): Session {
        this.emailValue = value
        return this
    }

    fun setLogin(value: String?): Session {
        this.loginValue = value
        return this
    }

    fun setRole(value: String?): Session {
        this.roleValue = value
        return this
    }

    fun setStatus(value: String?): Session {
        this.statusValue = value
        return this
    }
}
