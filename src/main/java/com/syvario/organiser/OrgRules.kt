package com.syvario.organiser

import java.util.Calendar
import java.util.Locale

/**
 * File classification, target folders and summaries for the organiser.
 */
object OrgRules {

    val audio = setOf("mp3", "wav", "aiff", "aif", "flac", "m4a",
        "aac", "ogg", "opus", "wma", "alac", "mid")
    val video = setOf("mp4", "mov", "m4v", "mkv", "avi", "webm", "3gp",
        "wmv", "mpg", "mpeg", "mts", "m2ts", "flv")
    val image = setOf("jpg", "jpeg", "png", "gif", "webp", "heic",
        "heif", "tiff", "bmp", "raw", "tif", "dng", "cr2", "nef", "arw",
        "svg")

    /** Project extensions mapped to their program. */
    val projects = mapOf(
        "logicx" to "Logic Pro", "logic" to "Logic Pro",
        "als" to "Ableton Live", "song" to "Studio One",
        "ptx" to "Pro Tools", "ptf" to "Pro Tools",
        "flp" to "FL Studio", "rpp" to "Reaper", "cpr" to "Cubase",
        "npr" to "Nuendo", "bwproject" to "Bitwig",
        "band" to "GarageBand", "drp" to "DaVinci Resolve",
        "prproj" to "Premiere Pro", "aep" to "After Effects",
        "psd" to "Photoshop", "psb" to "Photoshop",
        "ai" to "Illustrator", "indd" to "InDesign", "xd" to "Adobe XD",
        "fcpbundle" to "Final Cut Pro", "fcpxml" to "Final Cut Pro",
        "motn" to "Motion",
        "blend" to "Blender", "skp" to "SketchUp",
        "c4d" to "Cinema 4D", "aup3" to "Audacity", "dino" to "Dinoctor",
        "uproject" to "Unreal Engine", "sesx" to "Audition",
        "afphoto" to "Affinity Photo", "afdesign" to "Affinity Designer",
        "flm" to "FL Studio Mobile", "caustic" to "Caustic",
        "kdenlive" to "Kdenlive", "mmpz" to "LMMS",
    )

    /** Folder names to skip. */
    val skipNames = setOf(
        "node_modules", ".git", ".build", "Android", ".thumbnails",
        ".Trash", "Caches", "cache", "LOST.DIR",
    )

    /**
     * Top-level folders, per media kind, where a file of that kind
     * already belongs.
     */
    private val mediaTop = mapOf(
        OrgKind.audio to setOf(
            "Alarms", "Audiobooks", "Music", "Notifications", "Podcasts",
            "Recordings", "Ringtones",
        ),
        OrgKind.video to setOf("DCIM", "Movies", "Pictures"),
        OrgKind.image to setOf("DCIM", "Pictures"),
    )

    fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

    /** Kind and project program for a file name, or null to ignore. */
    fun classify(name: String): Pair<OrgKind, String?>? {
        val e = ext(name)
        projects[e]?.let { return OrgKind.project to it }
        if (e in audio) return OrgKind.audio to null
        if (e in video) return OrgKind.video to null
        if (e in image) return OrgKind.image to null
        return null
    }

    /**
     * Index path from a document id: the volume part before ':'
     * ("primary" becomes "external_primary"), then the rest, if any.
     */
    fun pathFromDocId(docId: String): String {
        val vol = docId.substringBefore(':')
        val volKey = if (vol.equals("primary", true)) "external_primary"
        else vol.lowercase()
        val doc = docId.substringAfter(':', "").trim('/')
        return if (doc.isEmpty()) volKey else "$volKey/$doc"
    }

    /** Index path from MediaStore columns. */
    fun pathFromMedia(volume: String, relativePath: String?, name: String): String {
        val volKey = if (volume == "external") "external_primary" else volume.lowercase()
        return listOf(volKey, (relativePath ?: "").trim('/'), name)
            .filter { it.isNotEmpty() }
            .joinToString("/")
    }

    /**
     * Marks every non-project file whose folder, or one of its parent
     * folders, holds a project file as inProject.
     */
    fun markProjects(items: List<OrgItem>): List<OrgItem> {
        val roots = items
            .filter { it.kind == OrgKind.project }
            .map { it.folder }
            .toSet()
        if (roots.isEmpty()) return items
        return items.map { item ->
            if (item.kind == OrgKind.project) return@map item
            var dir = item.folder
            while (dir.contains('/')) {
                if (dir in roots) return@map item.copy(inProject = true)
                dir = dir.substringBeforeLast('/')
            }
            item
        }
    }

    /** Free destination name: append " (n)" before the extension. */
    fun freeName(name: String, taken: Set<String>): String {
        if (name !in taken) return name
        val base = name.substringBeforeLast('.', name)
        val e = name.substringAfterLast('.', "")
        var n = 2
        while (n < 10_000) {
            val candidate = if (e.isEmpty() || base == name) "$base ($n)"
            else "$base ($n).$e"
            if (candidate !in taken) return candidate
            n++
        }
        return "$name.${System.nanoTime()}"
    }

    fun year(ms: Long): Int =
        Calendar.getInstance().apply { timeInMillis = ms }.get(Calendar.YEAR)

    /**
     * Destination folder: <tree root>/BB Library/<type>/<YYYY> for tree
     * items when a tree root is given, otherwise
     * <volume>/<type>/BB Library/<YYYY>.
     */
    fun targetFolder(item: OrgItem, treeRootPath: String? = null): String {
        val year = year(item.modified)
        val owner = item.path.substringBefore('/')
        val scope = item.source == "tree"
        val kind = when (item.kind) {
            OrgKind.audio -> "Music"
            OrgKind.video -> if (scope && treeRootPath != null) "Video" else "Movies"
            else -> "Pictures"
        }
        return if (scope && treeRootPath != null) {
            "$treeRootPath/BB Library/$kind/$year"
        } else {
            "$owner/$kind/BB Library/$year"
        }
    }

    /** Whether the path's second segment is a top-level folder for the item's kind. */
    fun mediaCanReturn(item: OrgItem): Boolean {
        val top = item.path.split('/').getOrNull(1) ?: return false
        return mediaTop[item.kind]?.contains(top) == true
    }

    /**
     * Files that must not be moved: projects, files inside a project
     * and files already under a BB Library folder.
     */
    fun staysPut(item: OrgItem): Boolean =
        item.kind == OrgKind.project
            || item.inProject
            || item.path.contains("/BB Library/")

    /** Groups of non-project files over 100 000 bytes that share the same size. */
    fun sameSizeGroups(items: List<OrgItem>): List<List<OrgItem>> {
        val candidates = items
            .filter { it.kind != OrgKind.project && it.size > 100_000 }
        return candidates
            .groupBy { it.size }
            .values
            .filter { it.size > 1 }
    }

    /** Counts per kind and the leading project programs as one readable line. */
    fun summary(items: List<OrgItem>): String {
        if (items.isEmpty()) return "Nothing is indexed yet: open Organise in co\u03c0 and press Scan."
        val music = countOf(items, OrgKind.audio)
        val video = countOf(items, OrgKind.video)
        val pics = countOf(items, OrgKind.image)
        val projects = countOf(items, OrgKind.project)
        val byProgram = programs(items)
            .take(12)
            .joinToString(", ") { (p, n) -> "$p: $n" }
        return "Music $music, video $video, pictures $pics, " +
            "projects $projects" +
            (if (byProgram.isEmpty()) "." else " ($byProgram).")
    }

    private fun countOf(items: List<OrgItem>, kind: OrgKind) =
        items.count { it.kind == kind }

    fun programs(items: List<OrgItem>): List<Pair<String, Int>> =
        items.filter { it.kind == OrgKind.project }
            .groupBy { it.program ?: "?" }
            .map { (p, v) -> p to v.size }
            .sortedByDescending { it.second }

    /** Search projects by program and/or name fragment, newest first. */
    fun projects(
        items: List<OrgItem>,
        program: String?,
        name: String?,
    ): List<OrgItem> = items.filter {
        it.kind == OrgKind.project &&
            (program.isNullOrBlank() || (it.program ?: "").contains(program, true)) &&
            (name.isNullOrBlank() || it.name.contains(name, true))
    }.sortedByDescending { it.modified }
}
