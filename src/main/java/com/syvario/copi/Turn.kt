/*
 * Represents a conversation as user text, model replies carrying tool calls, and tool results.
 * Each turn serialises to a JSON object tagged by a "role" field.
 */
package com.syvario.copi

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** One step in the conversation. */
sealed class Turn {
    data class User(val text: String) : Turn()
    data class Model(val text: String, val calls: List<Call>) : Turn()
    data class Tool(val results: List<Pair<String, String>>) : Turn()

    /**
     * The `when` needs no else branch because Turn is sealed. Each Call is written as {name,
     * args}, and each result pair as {name, result}, keeping list order.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = when (this) {
        is User -> JSONObject().put("role", "user").put("text", text)
        is Model -> JSONObject()
            .put("role", "model")
            .put("text", text)
            .put(
                "calls",
                JSONArray(calls.map { JSONObject().put("name", it.name).put("args", it.args) }),
            )
        is Tool -> JSONObject()
            .put("role", "tool")
            .put("results", JSONArray(results.map { (n, r) -> JSONObject().put("name", n).put("result", r) }))
    }
}
