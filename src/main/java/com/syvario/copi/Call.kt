package com.syvario.copi

import org.json.JSONObject

/** A tool call from a step, already pulled apart from the response's shape. */
data class Call(val name: String, val args: JSONObject)
