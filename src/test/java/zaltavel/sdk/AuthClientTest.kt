/*
 * Runs AuthClient, SdkConfig and Session under Robolectric against a local StandInServer, pointing
 * the SDK at it through the zaltavel.sdk.baseUrl system property. Each test starts from a cleared
 * Session and an init with a test key. It then checks what lands in Session, and what a second
 * init brings back from storage.
 */
package zaltavel.sdk

import exception.ApiException
import exception.ConfigException
import exception.FieldErrorException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    /**
     * JUnit creates a new instance for every test method, so each test gets its own server on a
     * free port, and tearDown stops exactly that one.
     */
    private val server = StandInServer().start()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The tests rely on the SDK taking its base URL from this property. The isApiUrl test
        // clears it to check the built-in hosts instead.
        System.setProperty("zaltavel.sdk.baseUrl", server.baseUrl)
        // Clearing Session before init means any signed-in state afterwards can only have come
        // from init.
        Session.clear()
        SdkConfig.setApiKey("test-key").setApiLang("en").setDevMode(false).init(context)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("zaltavel.sdk.baseUrl")
    }

    @Test
    fun initWithoutApiKeyFailsBeforeTouchingStorage() {
        // Registering first leaves a saved sign-in in storage. The later isAuthenticated check
        // then shows that init threw before it could restore it.
        AuthClient.registerGuest()
        Session.clear()
        val error = assertThrows(ConfigException::class.java) { SdkConfig.setApiKey("").init(context) }
        assertEquals("API key is not set", error.message)
        assertFalse(Session.isAuthenticated())
    }

    @Test
    fun savedSignInComesBackOnInitAndModesKeepApart() {
        val guest = AuthClient.registerGuest()!!
        val token = Session.authToken
        // With Session cleared, the only way it can match the guest again is for init to restore
        // it from storage.
        Session.clear()
        SdkConfig.init(context)
        assertTrue(Session.isAuthenticated())
        assertEquals(guest.getId(), Session.userId)
        assertEquals(token, Session.authToken)
        assertEquals(guest.getLogin(), Session.login)

        Session.clear()
        // Init in dev mode finds no sign-in even though one was saved in normal mode, so the saved
        // credentials of the two modes are kept apart.
        SdkConfig.setDevMode(true).init(context)
        assertFalse(Session.isAuthenticated())
    }

    @Test
    fun registersWithEmailAndRejectsATakenEmail() {
        val user = AuthClient.registerWithEmail("ann@example.org", "secret")!!
        assertEquals("ann@example.org", user.getLogin())
        assertEquals("user", Session.role)
        assertEquals("active", Session.status)
        assertEquals("ann@example.org", Session.email)
        assertEquals(user.getId(), Session.userId)
        // The server's answer carries fauth but no refresh token, so nothing should set one in
        // Session.
        assertNull(Session.refreshToken)

        // The server answers with field errors under "user", and the test expects them surfaced as
        // FieldErrorException keyed by field name.
        val error = assertThrows(FieldErrorException::class.java) {
            AuthClient.registerWithEmail("ann@example.org", "other")
        }
        assertEquals("Email is already taken", error.errors["email"])
    }

    @Test
    fun logsInWithCredentialsAndRejectsAWrongPassword() {
        val user = AuthClient.registerWithEmail("bob@example.org", "secret")!!
        // Logging out first means the login below has to fill Session on its own.
        AuthClient.logout()
        assertEquals(user.getId(), AuthClient.loginWithCredentials("bob@example.org", "secret")!!.getId())
        assertTrue(Session.isAuthenticated())

        // A wrong password yields a plain errorMessage rather than field errors, and that text
        // becomes the exception's message.
        val error = assertThrows(ApiException::class.java) { AuthClient.loginWithCredentials("bob@example.org", "wrong") }
        assertEquals("Wrong login or password", error.message)
    }

    @Test
    fun registersAGuestThroughServiceLocator() {
        // Only Session is checked afterwards, so the calls through ServiceLocator must reach the
        // same state as the direct objects.
        ServiceLocator.config.setApiKey("test-key").init(context)
        val guest = ServiceLocator.auth.registerGuest()!!
        assertEquals("guest", guest.getRole())
        assertEquals(guest.getId(), Session.userId)
        assertTrue(Session.isAuthenticated())
    }

    @Test
    fun logsInAsAnExistingGuest() {
        val guest = AuthClient.registerGuest()!!
        val firstToken = Session.authToken
        AuthClient.logout()
        assertEquals(guest.getId(), AuthClient.loginAsGuest(guest.getId().toString())!!.getId())
        assertTrue(Session.isAuthenticated())
        // The server issues a fresh token on every sign-in, so a login must replace the token from
        // registration.
        assertNotEquals(firstToken, Session.authToken)
    }

    @Test
    fun givesEachProvidersAuthUrl() {
        // The server builds each authUrl as "type=<provider>&code=<one-time code>", so each URL
        // should name its own provider.
        assertTrue(AuthClient.getFacebookAuthUrl().contains("type=facebook&code="))
        assertTrue(AuthClient.getGoogleAuthUrl().contains("type=google&code="))
        assertTrue(AuthClient.getTwitterAuthUrl().contains("type=twitter&code="))
    }

    @Test
    fun finishesAProviderSignInFromTheReturnUrl() {
        // The auth URL is fed straight back as the return URL. Its query holds the one-time code
        // that the server accepts only once.
        val user = AuthClient.loginWithOAuthParams(AuthClient.getTwitterAuthUrl())!!
        assertEquals(user.getId(), Session.userId)
        assertTrue(Session.isAuthenticated())
    }

    @Test
    fun oauthUrlWithoutParamsFailsWithoutARequest() {
        // With the server stopped, any request would fail some other way. Getting "Auth params not
        // found" for both a null URL and a URL without a query shows the check comes before any
        // call.
        server.stop()
        for (url in listOf(null, "${server.baseUrl}/api/user/oauth/callback")) {
            val error = assertThrows(ApiException::class.java) { AuthClient.loginWithOAuthParams(url) }
            assertEquals("Auth params not found", error.message)
        }
    }

    @Test
    fun signsInWithAGoogleToken() {
        val user = AuthClient.loginWithGoogle("google-token")!!
        assertEquals(user.getId(), Session.userId)
        assertTrue(Session.isAuthenticated())
    }

    @Test
    fun logoutClearsStoredCredentialsOnlyWhenTheServerConfirms() {
        AuthClient.registerGuest()
        val token = Session.authToken
        // A stale token makes the server refuse logout. The re-init then restores the original
        // token, which shows a failed logout left storage alone.
        Session.setAuthToken("stale")
        val error = assertThrows(ApiException::class.java) { AuthClient.logout() }
        assertEquals("Not signed in", error.message)
        SdkConfig.init(context)
        assertEquals(token, Session.authToken)

        // After the re-init Session holds the real token again, so this logout succeeds. The next
        // init finding nothing shows storage was cleared too.
        assertTrue(AuthClient.logout())
        assertFalse(Session.isAuthenticated())
        SdkConfig.init(context)
        assertFalse(Session.isAuthenticated())
    }

    @Test
    fun isApiUrlIgnoresCaseAndFollowsDevMode() {
        // Without the property the built-in hosts apply. Case is ignored, a different host such as
        // the ".org" one is rejected, and each mode accepts only its own host.
        System.clearProperty("zaltavel.sdk.baseUrl")
        assertTrue(AuthClient.isApiUrl("HTTPS://GamePlatform.example/api/user/login"))
        assertFalse(AuthClient.isApiUrl("https://dev.gameplatform.example/api/user/login"))
        assertFalse(AuthClient.isApiUrl("https://gameplatform.example.org/api/user/login"))
        SdkConfig.setDevMode(true)
        assertTrue(AuthClient.isApiUrl("https://dev.gameplatform.example/api/user/login"))
        assertFalse(AuthClient.isApiUrl("https://gameplatform.example/api/user/login"))
    }
}
