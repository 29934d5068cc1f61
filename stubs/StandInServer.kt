// A stand-in for the game platform's sign-in API server, which can't be had here. It keeps users,
// tokens and one-time OAuth codes in memory, listens on a free port of 127.0.0.1 and answers each
// endpoint that AuthClient calls, in the platform's wire format, from what the request sent.
// It is compiled with the tests and the example only; it is not part of the SDK.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONObject

/**
 * Each request under /api/ is parsed into query and form maps, answered while holding a lock on
 * this instance, and sent back as JSON with HTTP status 200 whatever the outcome, so callers must
 * read the success flag. Any non-empty fkey header is accepted as the key. Requests are served
 * only after start is called, and baseUrl gives the port the system picked when the server was
 * created.
 */
class StandInServer {
    private class User(val id: Int, val login: String, val email: String, val password: String, val role: String) {
        val dateCreate: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }

    private val users = mutableListOf<User>()
    private val tokens = HashMap<String, User>()
    private val codes = HashMap<String, String>()
    private val accounts = HashMap<String, User>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): StandInServer {
        server.createContext("/api/") { handle(it) }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val endpoint = exchange.requestURI.path.removePrefix("/api/")
        val query = decode(exchange.requestURI.rawQuery)
        val form = decode(exchange.requestBody.readBytes().decodeToString())
        val headers = exchange.requestHeaders
        val answer = synchronized(this) {
            if (headers.getFirst("fkey").isNullOrEmpty()) failure("Invalid API key")
            else answer(endpoint, query, form, headers.getFirst("fauth"))
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(endpoint: String, query: Map<String, String>, form: Map<String, String>, fauth: String?): JSONObject {
        return when (endpoint) {
            "user/register" -> {
                val email = form["user[email]"].orEmpty()
                val password = form["user[password]"].orEmpty()
                val errors = JSONObject()
                if ('@' !in email) errors.put("email", "Email is not valid")
                else if (users.any { it.email == email }) errors.put("email", "Email is already taken")
                if (password.isEmpty()) errors.put("password", "Password is empty")
                if (errors.length() > 0) fieldErrors(errors) else signIn(newUser(email, email, password, "user"))
            }
            "user/login" -> {
                val login = form["user[login]"].orEmpty()
                val password = form["user[password]"].orEmpty()
                val errors = JSONObject()
                if (login.isEmpty()) errors.put("login", "Login is empty")
                if (password.isEmpty()) errors.put("password", "Password is empty")
                if (errors.length() > 0) return fieldErrors(errors)
                val user = users.find { it.login == login && it.password == password }
                if (user == null) failure("Wrong login or password") else signIn(user)
            }
            "user/guest/register" -> signIn(newUser("guest${users.size + 1}", "", "", "guest"))
            "user/guest/login" -> {
                val guest = users.find { it.role == "guest" && it.id.toString() == form["user[id]"] }
                if (guest == null) fieldErrors(JSONObject().put("id", "Guest not found")) else signIn(guest)
            }
            "user/oauth/auth" -> {
                val type = query["type"].orEmpty()
                val code = UUID.randomUUID().toString()
                codes[code] = type
                success(JSONObject().put("authUrl", "$baseUrl/api/user/oauth/callback?type=$type&code=$code"))
            }
            "user/oauth/login" -> {
                val type = codes.remove(query["code"].orEmpty()) ?: return failure("Auth code is not valid")
                signIn(accounts.getOrPut(type) { newUser("$type${users.size + 1}", "", "", "user") })
            }
            "user/oauth/firebase/login" -> {
                val type = query["type"].orEmpty()
                val token = form["token"].orEmpty()
                if (token.isEmpty()) return failure("Token is empty")
                signIn(accounts.getOrPut("$type:$token") { newUser("$type${users.size + 1}", "", "", "user") })
            }
            "user/logout" -> if (tokens.remove(fauth.orEmpty()) == null) failure("Not signed in") else success(JSONObject())
            else -> failure("Unknown endpoint $endpoint")
        }
    }

    private fun newUser(login: String, email: String, password: String, role: String): User {
        val user = User(users.size + 1, login, email, password, role)
        users.add(user)
        return user
    }

    private fun signIn(user: User): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        val entity = JSONObject().put("id", user.id).put("login", user.login).put("email", user.email)
            .put("role", user.role).put("status", "active").put("dateCreate", user.dateCreate)
        return success(JSONObject().put("userEntity", entity).put("fauth", token))
    }

    private fun success(data: JSONObject) = JSONObject().put("success", true).put("data", data)

    private fun failure(message: String) = JSONObject().put("success", false).put("errorMessage", message)

    private fun fieldErrors(errors: JSONObject) =
        JSONObject().put("success", false).put("errors", JSONObject().put("user", errors))

    private fun decode(text: String?): Map<String, String> {
        return text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
    }
}
