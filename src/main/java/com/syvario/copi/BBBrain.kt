/*
 * Sends one agent step to the Kettlewick server and turns the reply into a Step. The request
 * carries the turns, the full tool list, the profile and the locale as JSON, with the account
 * token as a bearer header. A missing token, any exception from the send, and every non-200 status
 * each become a BrainFailure whose message can be shown to the person as is. tokensLeft is updated
 * from any reply that carries it, before the status is checked.
 */
package com.syvario.copi

import com.syvario.core.Account
import com.syvario.core.Net
import org.json.JSONArray
import org.json.JSONObject

/**
 * Brain routed through the Kettlewick server (/api/ai/copi/agent).
 *
 * One step at a time: you get back the assistant's words for this step plus any tool calls
 * it wants executed. This class only moves turns between the server and the device.
 */
class BBBrain(private val account: Account) {

    /** From the last response; null until we've made a call. */
    var tokensLeft: Int? = null
        private set

    /**
     * One call's worth of work.
     * @throws BrainFailure something the person should be shown.
     */
    suspend fun step(turns: List<Turn>, profile: String?, locale: String?): Step {
        // The token is checked before anything is built or sent, so a signed-out account fails
        // without any network call.
        val token = account.token() ?: throw BrainFailure("Sign in with your Kettlewick account first.")

        val body = JSONObject()
            .put("turns", JSONArray(turns.map { it.json() }))
            .put("tools", Tools.all)
            .put("profile", profile)
            .put("locale", locale)

        val reply = try {
            Net.send(
                "${Account.origin}/api/ai/copi/agent",
                body.toString(),
                headers = mapOf("Authorization" to "Bearer $token"),
                timeoutMillis = 90_000,
            )
        } catch (e: Throwable) {
            // Any Throwable from send, including a timeout after 90 seconds, gets this same
            // message and the original cause is dropped.
            throw BrainFailure("No connection to Kettlewick. Check the internet and try again.")
        }

        // The value is read as a double and truncated, so 12.7 becomes 12. Because this runs
        // before the status check, a 402 or 429 reply still updates the count.
        if (reply.json.has("tokensLeft")) tokensLeft = reply.json.optDouble("tokensLeft").toInt()

        when (reply.status) {
            200 -> {
                // A reply with no "calls" array gives a Step with no calls.
                val calls = reply.json.optJSONArray("calls") ?: JSONArray()
                return Step(
                    text = reply.json.optString("text"),
                    calls = (0 until calls.length()).mapNotNull { i ->
                        val c = calls.optJSONObject(i) ?: return@mapNotNull null
                        // Entries that are not objects or have an empty name are skipped, so calls
                        // can be shorter than the server's array. Missing args become an empty
                        // object.
                        val name = c.optString("name").ifEmpty { return@mapNotNull null }
                        Call(name, c.optJSONObject("args") ?: JSONObject())
                    },
                )
            }
            401 -> throw BrainFailure("Sign in with your Kettlewick account first.")
            402 -> throw BrainFailure("You are out of Kettlewick tokens. Top up at kettlewick.example/tokens.")
            429 -> throw BrainFailure("Too many requests this hour. Try again in a while.")
            else -> throw BrainFailure("Kettlewick's server didn't answer (${reply.status}).")
        }
    }
}
