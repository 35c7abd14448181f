/*
 * Describes the tools the model may call as a JSON array, and turns the arguments of the
 * page-opening tool into a full site URL. `all` is built once, on first use of the object, and
 * each entry holds a name, a description and a JSON-Schema-style "parameters" object. `pageFor`
 * reads the arguments of a `breakin_bread_open` call. A non-blank "search" wins over "path". Any
 * path ends up under the site's own host and starts with a slash.
 */
package com.syvario.copi

import java.net.URI
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * The functions the model can call.
 */
object Tools {

    /**
     * Only "remember" marks a property as required, so the other tools may be called with missing
     * or empty arguments. "library_overview" has an empty property set and takes none.
     */
    val all: JSONArray = JSONArray()
        .put(
            JSONObject()
                .put("name", "library_overview")
                .put(
                    "description",
                    "How many music, video, picture and project files the person has on this " +
                        "phone and in the folders they picked, by program (from coπ's Organise index).",
                )
                .put("parameters", JSONObject().put("type", "object").put("properties", JSONObject())),
        )
        .put(
            JSONObject()
                .put("name", "find_projects")
                .put(
                    "description",
                    "List the person's creative program project files (Logic, Ableton Live, " +
                        "Studio One, FL Studio, DaVinci Resolve, Premiere, Photoshop, Blender …) " +
                        "from the Organise index, newest first. Returns up to 25 paths.",
                )
                .put(
                    "parameters",
                    JSONObject()
                        .put("type", "object")
                        .put(
                            "properties",
                            JSONObject()
                                .put(
                                    "program",
                                    JSONObject().put("type", "string")
                                        .put("description", "Optional program name, e.g. Logic or Ableton"),
                                )
                                .put(
                                    "name",
                                    JSONObject().put("type", "string")
                                        .put("description", "Optional part of the project name"),
                                ),
                        ),
                ),
        )
        .put(
            JSONObject()
                .put("name", "breakin_bread_open")
                .put(
                    "description",
                    "Open a page of site.example on this phone, or search it (artists, " +
                        "releases, tracks, videos, people).",
                )
                .put(
                    "parameters",
                    JSONObject()
                        .put("type", "object")
                        .put(
                            "properties",
                            JSONObject()
                                .put(
                                    "path",
                                    JSONObject().put("type", "string")
                                        .put("description", "A path such as /news, /studio/mix, /artists/<slug>"),
                                )
                                .put("search", JSONObject().put("type", "string")),
                        ),
                ),
        )
        .put(
            JSONObject()
                .put("name", "remember")
                .put(
                    "description",
                    "Remember something the person asked you to keep in mind for later (a " +
                        "preference, a name, how they like to work).",
                )
                .put(
                    "parameters",
                    JSONObject()
                        .put("type", "object")
                        .put("properties", JSONObject().put("note", JSONObject().put("type", "string")))
                        .put("required", JSONArray().put("note")),
                ),
        )

    fun pageFor(args: JSONObject): String {
        val search = args.optString("search").trim()
        if (search.isNotEmpty()) {
            return "https://www.site.example/search?q=" +
                URLEncoder.encode(search, "UTF-8")
        }
        // optString gives "" for a missing key, so a missing, empty or blank path falls back to
        // "/home".
        val raw = args.optString("path").trim().ifEmpty { "/home" }
        // Full links keep only their path, and only when they point at our own site.
        val path = when {
            raw.startsWith("http") -> runCatching { URI(raw) }.getOrNull()
                ?.takeIf { it.host?.endsWith("site.example") == true }
                ?.rawPath ?: "/home"
            else -> raw
        }
        val p = if (path.startsWith("/")) path else "/$path"
        return "https://www.site.example$p"
    }
}
