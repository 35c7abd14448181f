/*
 * Reads and writes the account's profile and notes through one endpoint. Pull calls it with no
 * body, and push calls it with a JSON body.
 */
package com.syvario.copi

import com.syvario.core.Account
import org.json.JSONArray
import org.json.JSONObject

// ── Copi Memory ──────────────────────────────────────────────────────────────
//
// Pulls Copi Memory (profile and notes) from the account and pushes it back.
// Endpoint: /api/copi/mac-memory.

suspend fun Account.pullMemory(): Pair<String, List<String>>? {
    // A null result or any status other than 200 gives null. An empty profile comes back as an
    // empty string.
    val reply = call("/api/copi/mac-memory") ?: return null
    if (reply.status != 200) return null
    val notes = reply.json.optJSONArray("notes") ?: JSONArray()
    return Pair(
        reply.json.optString("profile"),
        (0 until notes.length()).map { notes.optString(it) }.filter { it.isNotBlank() },
    )
}

suspend fun Account.pushMemory(profile: String, notes: List<String>) {
    call(
        "/api/copi/mac-memory",
        JSONObject()
            .put("profile", profile)
            .put("notes", JSONArray(notes.takeLast(50))) // Only the last 50 notes are sent.
            .toString(),
    )
}
