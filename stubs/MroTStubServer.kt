/*
 * Stand-in for the two servers that the app talks to and that can't be had here: the photo network
 * (sign-in, two-factor, posts, profiles, feeds, likers, pictures) and the app's own balance server.
 * It serves the contract in shared/NOTES.md from the users and posts in stubs/data.json, checking
 * passwords, codes and session cookies for real. Run on its own: MroTStubServerKt [port] (8080).
 */
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class MroTStubServer(port: Int = 8080, dataFile: File = File("stubs/data.json")) {
    private val data = Gson().fromJson(dataFile.readText(), Map::class.java)
    private val users = data["users"] as List<Map<String, Any>>
    private val posts = data["posts"] as List<Map<String, Any>>
    private val sessions = HashMap<String, Map<String, Any>>()
    private val twoFactorIds = HashMap<String, Map<String, Any>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, mapOf("message" to e.toString()))
            }
        }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val base = "http://${ex.requestHeaders.getFirst("Host")}/"
        val form = ex.requestBody.reader().readText().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        fun user(key: String, value: String?) = users.firstOrNull { it[key] == value }
        fun profile(u: Map<String, Any>) = mapOf(
            "id" to u["id"], "username" to u["username"],
            "profile_pic_url" to "${base}pic/${u["pic"]}.png", "is_private" to u["private"]
        )
        fun apiUser(u: Map<String, Any>) =
            mapOf("pk" to u["id"], "username" to u["username"], "profile_pic_url" to "${base}pic/${u["pic"]}.png")
        val auth = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("sessionid=") }
            ?.let { sessions[it.removePrefix("sessionid=")] }
        val match = { regex: String -> Regex(regex).matchEntire(path)?.groupValues?.get(1) }

        when {
            path == "/accounts/login/" -> {
                val u = user("username", form["username"])
                when {
                    u == null -> reply(ex, 200, mapOf("user" to false))
                    u["password"] != form["password"] -> reply(ex, 200, mapOf("user" to true))
                    u["two_factor"] != null -> {
                        val id = UUID.randomUUID().toString()
                        twoFactorIds[id] = u
                        val phone = (u["two_factor"] as Map<*, *>)["phone"].toString()
                        reply(ex, 200, mapOf("two_factor_required" to true, "two_factor_info" to mapOf(
                            "username" to u["username"], "obfuscated_phone_number" to phone.takeLast(4),
                            "two_factor_identifier" to id)))
                    }
                    u["checkpoint"] == true -> reply(ex, 200, mapOf(
                        "message" to "checkpoint_required", "checkpoint_url" to "${base}challenge/${u["id"]}/"))
                    u["challenge"] == true -> reply(ex, 200, mapOf(
                        "message" to "challenge_required", "challenge" to mapOf("api_path" to "/challenge/${u["id"]}/")))
                    else -> signedIn(ex, u)
                }
            }
            path == "/accounts/login/two_factor/" -> {
                val u = twoFactorIds[form["two_factor_identifier"]]
                if (u != null && u["username"] == form["username"] &&
                    (u["two_factor"] as Map<*, *>)["code"] == form["verification_code"]
                ) {
                    twoFactorIds.remove(form["two_factor_identifier"])
                    signedIn(ex, u)
                } else reply(ex, 200, mapOf("message" to "invalid code", "status" to "fail"))
            }
            path.startsWith("/pic/") -> {
                val file = File("stubs/pic", File(path).name)
                if (file.isFile) {
                    ex.responseHeaders.add("Content-Type", "image/png")
                    ex.sendResponseHeaders(200, file.length())
                    ex.responseBody.use { it.write(file.readBytes()) }
                } else reply(ex, 404, mapOf("message" to "not found"))
            }
            match("/p/([^/]+)/") != null -> {
                val post = posts.firstOrNull { it["code"] == match("/p/([^/]+)/") }
                if (post == null) reply(ex, 404, mapOf("message" to "not found"))
                else reply(ex, 200, mapOf("graphql" to mapOf("shortcode_media" to mapOf(
                    "id" to post["id"], "shortcode" to post["code"], "display_url" to "${base}pic/${post["pic"]}.png",
                    "owner" to profile(user("id", post["owner"].toString())!!)))))
            }
            path.startsWith("/api/") || path.startsWith("/app/") -> if (auth == null) {
                reply(ex, 403, mapOf("message" to "login_required"))
            } else {
                match("/api/v1/users/([^/]+)/info/")?.let { id ->
                    user("id", id)?.let { reply(ex, 200, mapOf("user" to apiUser(it))) }
                }
                match("/api/v1/feed/user/([^/]+)/")?.let { id ->
                    reply(ex, 200, mapOf("items" to posts.filter { it["owner"] == id }
                        .sortedByDescending { (it["likers"] as List<*>).size }
                        .map { mapOf("id" to it["id"], "code" to it["code"],
                            "image_url" to "${base}pic/${it["pic"]}.png", "like_count" to (it["likers"] as List<*>).size) }))
                }
                match("/api/v1/media/([^/]+)/likers/")?.let { id ->
                    posts.firstOrNull { it["id"] == id }?.let { post ->
                        reply(ex, 200, mapOf("users" to (post["likers"] as List<*>).map { apiUser(user("id", it.toString())!!) }))
                    }
                }
                if (path == "/app/init_user/") reply(ex, 200, mapOf("balance" to mapOf(
                    "likes" to (auth["likes"] as Double).toLong(), "followers" to (auth["followers"] as Double).toLong())))
                reply(ex, 404, mapOf("message" to "not found"))
            }
            else -> {
                val u = match("/([^/]+)/")?.let { user("username", it) }
                if (u == null) reply(ex, 404, mapOf("message" to "not found"))
                else reply(ex, 200, mapOf("graphql" to mapOf("user" to profile(u))))
            }
        }
    }

    /** Opens a session: cookies with a random token and the user's id. */
    private fun signedIn(ex: HttpExchange, u: Map<String, Any>) {
        val token = UUID.randomUUID().toString()
        sessions[token] = u
        ex.responseHeaders.add("Set-Cookie", "sessionid=$token; Path=/")
        ex.responseHeaders.add("Set-Cookie", "ds_user_id=${u["id"]}; Path=/")
        reply(ex, 200, mapOf("logged_in_user" to mapOf("pk" to u["id"], "username" to u["username"]), "status" to "ok"))
    }

    /** Sends the JSON answer, unless one was sent already. */
    private fun reply(ex: HttpExchange, code: Int, body: Any) {
        if (ex.responseCode != -1) return
        val bytes = Gson().toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = MroTStubServer(args.firstOrNull()?.toInt() ?: 8080)
    server.start()
    println("stub server on http://127.0.0.1:${server.port}/")
}
