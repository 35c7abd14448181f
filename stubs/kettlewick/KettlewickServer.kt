/*
 * Stand-in for the Kettlewick server, which can't be had here: a small HTTP server on this machine
 * (127.0.0.1) that keeps accounts, sessions, account memory and token counts in memory. It serves
 * what coπ calls: /api/auth/sign-up, /api/auth/sign-in and /api/auth/reset, /api/copi/mac-memory
 * (GET gives profile and notes, POST stores them) and /api/ai/copi/agent. Its agent works the
 * reply out of the request: a tool result in the last turn is answered with that result, a
 * question that names a tool from the request's list asks for that tool (the words after the name
 * fill its first parameter), and any other question is echoed back. Each step costs a token; at
 * zero the agent gives 402. The start and the tests run it and point the app at it with the system
 * property "kettlewick.origin"; `main` runs it on its own.
 */
package kettlewick

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class KettlewickServer(port: Int = 0, private val tokens: Int = 100) {
    private class Member(var password: String, var tokensLeft: Int, var memory: JSONObject = JSONObject())

    private val members = ConcurrentHashMap<String, Member>()
    private val sessions = ConcurrentHashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { x ->
            val (status, reply) = runCatching { route(x) }.getOrElse { 400 to error("That request could not be read.") }
            val bytes = reply.toString().toByteArray()
            x.responseHeaders.add("Content-Type", "application/json")
            x.sendResponseHeaders(status, bytes.size.toLong())
            x.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Points coπ at this server. */
    fun use() = apply { System.setProperty("kettlewick.origin", origin) }

    private fun error(text: String) = JSONObject().put("error", text)

    private fun route(x: HttpExchange): Pair<Int, JSONObject> {
        val text = x.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val email = body.optString("email").trim().lowercase()
        when (x.requestURI.path) {
            "/api/auth/sign-up" -> {
                if (!email.contains('@') || body.optString("password").length < 6) return 400 to error("Give an email address and a password of 6 or more characters.")
                if (members.putIfAbsent(email, Member(body.optString("password"), tokens)) != null) return 409 to error("That address already has an account.")
                return 200 to session(email)
            }
            "/api/auth/sign-in" -> {
                if (members[email]?.password != body.optString("password")) return 401 to error("Wrong email or password.")
                return 200 to session(email)
            }
            "/api/auth/reset" -> return if (members.containsKey(email)) 200 to JSONObject() else 404 to error("No account uses that address.")
        }
        val token = x.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val member = sessions[token]?.let { members[it] } ?: return 401 to error("Sign in first.")
        return when (x.requestURI.path) {
            "/api/copi/mac-memory" -> {
                if (x.requestMethod == "POST") member.memory = JSONObject().put("profile", body.optString("profile")).put("notes", body.optJSONArray("notes") ?: JSONArray())
                200 to JSONObject(member.memory.toString())
            }
            "/api/ai/copi/agent" -> {
                if (member.tokensLeft <= 0) return 402 to JSONObject().put("tokensLeft", 0)
                member.tokensLeft--
                200 to agent(body).put("tokensLeft", member.tokensLeft)
            }
            else -> 404 to error("Nothing is served at ${x.requestURI.path}.")
        }
    }

    private fun session(email: String): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = email
        return JSONObject().put("token", token)
    }

    private fun agent(body: JSONObject): JSONObject {
        val turns = body.getJSONArray("turns")
        val last = turns.getJSONObject(turns.length() - 1)
        if (last.optString("role") == "tool") {
            val results = last.getJSONArray("results")
            val text = (0 until results.length()).joinToString(" ") { results.getJSONObject(it).optString("result") }
            return JSONObject().put("text", text)
        }
        val question = last.optString("text")
        val tools = body.optJSONArray("tools") ?: JSONArray()
        for (i in 0 until tools.length()) {
            val tool = tools.getJSONObject(i)
            val name = tool.getString("name")
            val at = question.indexOf(name, ignoreCase = true)
            if (at < 0) continue
            val args = JSONObject()
            val first = tool.optJSONObject("parameters")?.optJSONObject("properties")?.keys()?.asSequence()?.firstOrNull()
            val rest = question.substring(at + name.length).trim()
            if (first != null && rest.isNotEmpty()) args.put(first, rest)
            val call = JSONObject().put("name", name).put("args", args)
            return JSONObject().put("text", "").put("calls", JSONArray().put(call))
        }
        return JSONObject().put("text", "You asked: $question")
    }
}

/** Runs the stand-in on its own, on the port given (8080 by default), until stopped. */
fun main(args: Array<String>) {
    val server = KettlewickServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Kettlewick stand-in at ${server.origin}")
}
