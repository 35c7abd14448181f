/*
 * The Kettlewick account on this phone: sign-up, sign-in, password reset and sign-out, with the
 * session (email and token) kept in the store so a stored session is signed in at the next start.
 * call() sends to the Kettlewick origin with the bearer token. The origin is the real server
 * unless the setting "kettlewick.origin" (a system property) points elsewhere.
 */
package com.syvario.core

import org.json.JSONObject

class Account(private val store: SecureStore) {
    val signedIn: Boolean get() = token() != null
    val email: String? get() = store.get("email")

    fun token(): String? = store.get("token")

    suspend fun signUp(email: String, password: String) = session("/api/auth/sign-up", email, password)

    suspend fun signIn(email: String, password: String) = session("/api/auth/sign-in", email, password)

    /** Throws with the server's message when the address is refused. */
    suspend fun sendPasswordReset(email: String) {
        val reply = Net.send("$origin/api/auth/reset", JSONObject().put("email", email).toString())
        if (reply.status != 200) throw Exception(reply.json.optString("error").ifEmpty { "The reset was refused (${reply.status})." })
    }

    fun signOut() { store.set("token", null); store.set("email", null) }

    /** The reply, or null when signed out or when the server can't be reached. */
    suspend fun call(path: String, body: String? = null): Net.Reply? {
        val token = token() ?: return null
        return try {
            Net.send("$origin$path", body, headers = mapOf("Authorization" to "Bearer $token"))
        } catch (e: Exception) { null }
    }

    private suspend fun session(path: String, email: String, password: String) {
        val reply = Net.send("$origin$path", JSONObject().put("email", email).put("password", password).toString())
        val token = reply.json.optString("token")
        if (reply.status != 200 || token.isEmpty()) throw Exception(reply.json.optString("error").ifEmpty { "Kettlewick refused that (${reply.status})." })
        store.set("email", email)
        store.set("token", token)
    }

    companion object {
        val origin: String get() = System.getProperty("kettlewick.origin") ?: "https://www.kettlewick.example"
    }
}
