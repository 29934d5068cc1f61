/*
 * Wraps the platform's user endpoints. Each public call builds an ApiRequest, sends it through
 * execute with the key and language headers, plus the session token when signed in, and parses the
 * JSON reply. Each reply then goes through ordered checks that turn a server error message,
 * per-field user errors or a missing success flag into exceptions. Logins and registrations pass
 * the returned user object to parseUser, which builds an AuthResult and hands it to AuthStorage
 * with the returned token. Logout clears AuthStorage instead. The base URL and headers are read
 * from SdkConfig and Session at call time.
 */
package zaltavel.sdk

import api.ApiRequest
import exception.ApiException
import exception.FieldErrorException
import model.AuthResult
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import storage.AuthStorage
import util.ResponseParser
import util.SdkUtils

object AuthClient {
    /**
     * One client is shared by every call in this object, so connections can be reused across
     * requests.
     */
    private val httpClient = OkHttpClient()

    @Throws(ApiException::class, FieldErrorException::class, JSONException::class)
    fun loginAsGuest(id: String): AuthResult? {
        // The id is sent as the form field user[id], so this request is a POST.
        val response = execute(
            ApiRequest().endpoint("user/guest/login")
                .param("user[id]", id)
        )

        // JSONObject throws JSONException when the body is not a JSON object, such as an HTML
        // error page, since execute does not look at the HTTP status.
        val json = JSONObject(response)
        // Order matters: a server message throws first, then field errors, and only then does a
        // missing success flag raise the generic "Unknown error".
        checkErrorMessage(json)
        checkUserError("user", json)
        checkSuccess(json)

        // Gives null when the data has no userEntity object, and in that case nothing is saved.
        return parseUser(ResponseParser.getData(json))
    }

    @Throws(ApiException::class, JSONException::class)
    fun registerGuest(): AuthResult? {
        // There are no params, so alwaysPost forces a POST with an empty form body; without it
        // OkHttp would send a GET.
        val response = execute(
            ApiRequest().endpoint("user/guest/register").alwaysPost(true)
        )

        val json = JSONObject(response)
        checkErrorMessage(json)
        checkSuccess(json)

        return parseUser(ResponseParser.getData(json))
    }

    @Throws(ApiException::class, FieldErrorException::class, JSONException::class)
    fun loginWithCredentials(login: String, password: String): AuthResult? {
        val response = execute(
            ApiRequest().endpoint("user/login")
                .param("user[login]", login)
                .param("user[password]", password)
        )

        val json = JSONObject(response)
        checkErrorMessage(json)
        // Per-field problems with login or password come back as one FieldErrorException keyed
        // under "user".
        checkUserError("user", json)
        checkSuccess(json)

        return parseUser(ResponseParser.getData(json))
    }

    @Throws(ApiException::class, JSONException::class)
    fun logout(): Boolean {
        val response = execute(
            ApiRequest().endpoint("user/logout").alwaysPost(true)
        )

        val json = JSONObject(response)
        checkErrorMessage(json)
        checkSuccess(json)
        // Runs only after every check passes, so a failed logout leaves AuthStorage untouched.
        // Failures surface as exceptions and never as false.
        AuthStorage.clear()

        return true
    }

    fun loginWithOAuthParams(url: String?): AuthResult? {
        val params = SdkUtils.extractAuthParams(url)
        // Throws before any request is made when the URL yields no params.
        if (params.isNullOrEmpty()) throw ApiException("Auth params not found")

        // The extracted params become the query string exactly as returned; there is no body, so
        // this is a GET.
        val response = execute(ApiRequest().endpoint("user/oauth/login?$params"))
        val json = JSONObject(response)
        checkErrorMessage(json)
        checkSuccess(json)

        return parseUser(ResponseParser.getData(json))
    }

    fun loginWithGoogle(token: String): AuthResult? {
        // Google tokens go through the firebase login endpoint with type=google.
        return loginWithOAuthToken("google", token)
    }

    @Throws(ApiException::class, FieldErrorException::class, JSONException::class)
    fun registerWithEmail(email: String, password: String): AuthResult? {
        val response = execute(
            ApiRequest().endpoint("user/register")
                .param("user[email]", email)
                .param("user[password]", password)
        )

        val json = JSONObject(response)
        checkErrorMessage(json)
        checkUserError("user", json)
        checkSuccess(json)

        return parseUser(ResponseParser.getData(json))
    }

    @Throws(ApiException::class, JSONException::class)
    fun getFacebookAuthUrl(): String {
        // All three provider URLs come from one endpoint that differs only in the type query
        // value.
        return fetchAuthUrl("facebook")
    }

    @Throws(ApiException::class, JSONException::class)
    fun getGoogleAuthUrl(): String {
        return fetchAuthUrl("google")
    }

    @Throws(ApiException::class, JSONException::class)
    fun getTwitterAuthUrl(): String {
        return fetchAuthUrl("twitter")
    }

    fun isApiUrl(url: String): Boolean {
        // Compares against the base URL for the current mode, ignoring case, so switching dev mode
        // changes which URLs match; the base must end there or be followed by a path, query or
        // fragment, so another host that only begins with the same name does not match.
        val baseUrl = SdkConfig.buildUrl()
        return url.startsWith(baseUrl, ignoreCase = true) &&
            url.getOrNull(baseUrl.length).let { it == null || it in "/?#" }
    }

    private fun buildApiUrl(endpoint: String): String {
        // For example, "user/login" becomes base + "/api/user/login"; any query text in the
        // endpoint is kept as is.
        return SdkConfig.buildUrl("/api/$endpoint")
    }

    private fun loginWithOAuthToken(type: String, token: String): AuthResult? {
        // The token goes as a form field, making this a POST, while the type travels in the query
        // string.
        val response = execute(
            ApiRequest().endpoint("user/oauth/firebase/login?type=$type")
                .param("token", token)
        )

        val json = JSONObject(response)
        checkErrorMessage(json)
        checkSuccess(json)

        return parseUser(ResponseParser.getData(json))
    }

    @Throws(ApiException::class, JSONException::class)
    private fun fetchAuthUrl(type: String): String {
        val response = execute(
            ApiRequest().endpoint("user/oauth/auth?type=$type")
        )

        val json = JSONObject(response)
        checkErrorMessage(json)
        checkSuccess(json)

        val data = ResponseParser.getData(json)
        // If data is null or has no authUrl, optString yields null or an empty string, and both
        // reach the throw below.
        val authUrl = data?.optString("authUrl")

        if (authUrl.isNullOrEmpty()) throw ApiException("Auth URL not found")
        return authUrl
    }

    /**
     * Throws ApiException when an Error is caught or when the response has no body.
     */
    private fun execute(request: ApiRequest): String {
        val url = buildApiUrl(request.getEndpoint())
        SdkUtils.log(url)

        val builder = Request.Builder().url(url)
            .header("fkey", SdkConfig.getApiKey())
            .header("flang", SdkConfig.getApiLang())

        // The header is added only when isAuthenticated sees both a token and a user id.
        if (Session.isAuthenticated()) {
            builder.header("fauth", Session.authToken.toString())
        }

        // A form body is sent when there are parameters or one is forced
        if (request.getParams().isNotEmpty() || request.isAlwaysPost()) {
            val body = FormBody.Builder()
            // Params are added in the order the map iterates them.
            for ((key, value) in request.getParams()) {
                body.add(key, value)
            }
            builder.post(body.build())
        }

        // Only Error subclasses are caught here; IOException and other exceptions from execute()
        // reach the caller unchanged.
        val result: String? = try {
            val response = httpClient
                .newCall(builder.build())
                .execute()

            // The HTTP status is not checked, so any body, even from an error response, is
            // returned for JSON parsing.
            response.body?.string()
        } catch (e: Error) {
            println("Error when executing get request: " + e.localizedMessage)
            null
        }

        SdkUtils.log(result)
        // A null body and a caught Error both end as ApiException("No response").
        return result ?: throw ApiException("No response")
    }

    @Throws(JSONException::class)
    private fun parseUser(data: JSONObject?): AuthResult? {
        // Null data or a missing userEntity returns null without calling AuthStorage.
        val user = data?.optJSONObject("userEntity") ?: return null

        // optInt gives 0 for a missing id and optString gives an empty string for missing text, so
        // a partial user object still yields a result.
        val result = AuthResult().fill(
            user.optInt("id"),
            user.optString("login"),
            user.optString("email"),
            user.optString("role"),
            user.optString("status"),
            user.optString("dateCreate")
        )

        // The token is read from data, beside userEntity, not from the user object.
        AuthStorage.save(result, data?.optString("fauth"))
        return result
    }

    @Throws(ApiException::class)
    private fun checkErrorMessage(json: JSONObject) {
        val errorMessage = ResponseParser.getErrorMessage(json)
        // An empty message is treated the same as no message.
        if (!errorMessage.isNullOrEmpty()) throw ApiException(errorMessage)
    }

    @Throws(ApiException::class)
    private fun checkSuccess(json: JSONObject) {
        if (!ResponseParser.isSuccess(json)) throw ApiException("Unknown error")
    }

    @Throws(FieldErrorException::class)
    private fun checkUserError(key: String, json: JSONObject) {
        // Returns quietly when no errors are found under the key; otherwise all of them go into
        // one exception.
        val errors = ResponseParser.getFieldErrors(json, key) ?: return
        throw FieldErrorException(errors)
    }
}
