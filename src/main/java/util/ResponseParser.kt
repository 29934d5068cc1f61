/*
 * Reads single fields from one parsed answer. A missing "data", "success" or "errors" entry gives
 * null or false rather than an exception.
 */
package util

import org.json.JSONObject

/**
 * Reads the platform's answers: {"success", "data", "errorMessage", "errors": {key: {field: message}}}.
 */
object ResponseParser {
    fun getData(json: JSONObject): JSONObject? {
        return json.optJSONObject("data")
    }

    fun getErrorMessage(json: JSONObject): String? {
        // isNull is true both for an absent key and for an explicit JSON null.
        return if (json.isNull("errorMessage")) null else json.getString("errorMessage")
    }

    fun isSuccess(json: JSONObject): Boolean {
        return json.optBoolean("success")
    }

    fun getFieldErrors(json: JSONObject, key: String): Map<String, String>? {
        val fields = json.optJSONObject("errors")?.optJSONObject(key) ?: return null
        // An empty field object also becomes null, so a non-null result always has at least one
        // field.
        return fields.keys().asSequence().associateWith { fields.getString(it) }.ifEmpty { null }
    }
}
