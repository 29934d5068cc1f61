/*
 * Each setter stores its value and returns the same instance so calls chain. getParams returns the
 * backing map itself, so later param calls show through a map already fetched.
 */
package api

/**
 * One call to the platform's API: the endpoint under /api/ and the form fields, kept in the order
 * they were added.
 */
class ApiRequest {
    private var endpoint = ""
    /**
     * A repeated name replaces its value but keeps the position it first had.
     */
    private val params = LinkedHashMap<String, String>()
    private var alwaysPost = false

    fun endpoint(endpoint: String): ApiRequest {
        this.endpoint = endpoint
        return this
    }

    fun param(name: String, value: String): ApiRequest {
        params[name] = value
        return this
    }

    fun alwaysPost(alwaysPost: Boolean): ApiRequest {
        this.alwaysPost = alwaysPost
        return this
    }

    fun getEndpoint(): String {
        return endpoint
    }

    fun getParams(): Map<String, String> {
        return params
    }

    fun isAlwaysPost(): Boolean {
        return alwaysPost
    }
}
