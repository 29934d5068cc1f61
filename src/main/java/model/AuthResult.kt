/*
 * Holds one signed-in user's fields. fill sets all six at once and returns the same instance, and
 * the getters only read them back. A fresh instance has id 0 and empty strings until fill runs.
 */
package model

class AuthResult {
    private var id = 0
    private var login = ""
    private var email = ""
    private var role = ""
    private var status = ""
    /**
     * Kept as the text it is given; nothing here parses it.
     */
    private var dateCreate = ""

    fun fill(id: Int, login: String, email: String, role: String, status: String, dateCreate: String): AuthResult {
        this.id = id
        this.login = login
        this.email = email
        this.role = role
        this.status = status
        this.dateCreate = dateCreate
        return this
    }

    fun getId(): Int {
        return id
    }

    fun getLogin(): String {
        return login
    }

    fun getEmail(): String {
        return email
    }

    fun getRole(): String {
        return role
    }

    fun getStatus(): String {
        return status
    }

    fun getDateCreate(): String {
        return dateCreate
    }
}
