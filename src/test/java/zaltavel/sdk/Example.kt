/*
 * Walks one user through register, logout, login, Google sign-in via its auth URL and a new guest
 * against a local StandInServer, printing each step. It asserts nothing, so it passes unless a
 * call throws.
 */
package zaltavel.sdk

import model.AuthResult
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

/**
 * The app's part, against the stand-in server: run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val server = StandInServer().start()
        System.setProperty("zaltavel.sdk.baseUrl", server.baseUrl)
        SdkConfig.setApiKey("example-key").setApiLang("en").init(RuntimeEnvironment.getApplication())

        show("registered", AuthClient.registerWithEmail("ann@example.org", "secret"))
        println("logged out: ${AuthClient.logout()}, authenticated ${Session.isAuthenticated()}")
        show("logged in", AuthClient.loginWithCredentials("ann@example.org", "secret"))
        val googleUrl = AuthClient.getGoogleAuthUrl()
        println("Google sign-in URL: $googleUrl")
        // The auth URL serves as the return URL, since the server put the one-time code into it.
        show("signed in with Google", AuthClient.loginWithOAuthParams(googleUrl))
        show("new guest", AuthClient.registerGuest())
        server.stop()
    }

    private fun show(what: String, user: AuthResult?) {
        // The user may be null, and then each field prints as "null".
        println("$what: id ${user?.getId()}, login ${user?.getLogin()}, role ${user?.getRole()}, authenticated ${Session.isAuthenticated()}")
    }
}
