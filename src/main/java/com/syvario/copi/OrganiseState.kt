/*
 * Keeps Compose-observable state for scanning, duplicate search and tidy plans, while Organiser
 * and OrgRules do the actual work. Most actions set a busy flag and a status note, launch work on
 * the given scope, then copy the organiser's results back into these properties. applyPlan does
 * nothing until makePlan has stored a plan. Applying or undoing clears the duplicate groups and
 * re-reads items and canUndo from the organiser.
 */
package com.syvario.copi

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.syvario.organiser.OrgItem
import com.syvario.organiser.OrgKind
import com.syvario.organiser.OrgMove
import com.syvario.organiser.OrgRules
import com.syvario.organiser.Organiser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Brokers between the UI and the Organiser. Holds what was found, the current
 * status note, and a plan not yet applied. The judgement lives in OrgRules and
 * the moving in Organiser.
 */
class OrganiseState(val organiser: Organiser, private val scope: CoroutineScope) {

    var items by mutableStateOf(organiser.items)
        private set

    var folders by mutableStateOf(organiser.folders())
        private set

    var scanning by mutableStateOf(false)
        private set
    var seen by mutableStateOf(0); internal set

    /** Status line shown to the user, e.g. "Found 12 files in 40 looked at." */
    var note by mutableStateOf("")
        private set

    /** Null until asked; then the duplicate groups found. */
    var duplicates by mutableStateOf<List<List<OrgItem>>?>(null)
        private set

    /** Non-null when a tidy plan is awaiting the user's say-so. */
    var plan by mutableStateOf<List<OrgMove>?>(null)
        private set

    /** True if there is something to undo. */
    var canUndo by mutableStateOf(organiser.lastMoves.isNotEmpty())
        private set

    var working by mutableStateOf(false)
        private set

    fun count(k: OrgKind) = items.count { it.kind == k }
    fun programs() = OrgRules.programs(items)
    /**
     * Passing null for both program and name lists projects with no filter.
     */
    fun projects() = OrgRules.projects(items, null, null)

    fun scan(mediaAllowed: Boolean) {
        // A repeat call during a scan is ignored; stop asks the organiser to cancel the running
        // one.
        if (scanning) return
        scanning = true
        seen = 0
        // Duplicate groups and any plan are cleared because they describe the item list this scan
        // will replace.
        duplicates = null
        plan = null
        note = if (mediaAllowed) "Looking through the phone and your folders…"
               else "Music, video and pictures are not allowed yet: looking only in your folders…"
        scope.launch {
            // Each progress count from the callback is set through its own launch on the scope
            // rather than inside the callback; once the scan returns, seen is overwritten with the
            // final looked-at count.
            val (found, looked) = organiser.scan(mediaAllowed) { scope.launch { seen = it } }
            items = found
            seen = looked
            scanning = false
            note = "Found ${found.size} files in $looked looked at."
        }
    }

    fun stop() = organiser.cancel()

    fun addFolder(tree: android.net.Uri) {
        organiser.addFolder(tree)
        // Folders are re-read from the organiser after each change so the shown list matches it.
        folders = organiser.folders()
    }

    fun removeFolder(tree: android.net.Uri) {
        organiser.removeFolder(tree)
        folders = organiser.folders()
    }

    fun findDuplicates() {
        working = true
        note = "Comparing files of the same size…"
        scope.launch {
            val groups = organiser.duplicates()
            duplicates = groups
            working = false
            note = if (groups.isEmpty()) "No duplicates found."
                   else "${groups.size} files exist more than once."
        }
    }

    fun makePlan() {
        // Unlike the other actions, the plan is built on the calling thread and the working flag
        // is not set.
        val p = organiser.tidyPlan()
        plan = p
        note = if (p.isEmpty()) "Nothing loose to tidy."
               else "${p.size} loose files would move into BB Library. Nothing has moved yet."
    }

    fun cancelPlan() {
        plan = null
        note = ""
    }

    fun applyPlan() {
        // With no pending plan this returns at once.
        val p = plan ?: return
        working = true
        scope.launch {
            val moved = organiser.apply(p)
            items = organiser.items
            plan = null
            duplicates = null
            working = false
            canUndo = organiser.lastMoves.isNotEmpty()
            // Failed moves show as a gap, e.g. "Moved 8 of 10" when two files could not move.
            note = "Moved $moved of ${p.size}. Undo puts them back."
        }
    }

    fun undo() {
        working = true
        scope.launch {
            val restored = organiser.undo()
            items = organiser.items
            duplicates = null
            working = false
            canUndo = organiser.lastMoves.isNotEmpty()
            // If lastMoves is still non-empty after undo, some files stayed put; with 5 restored
            // and 2 left, the note reports both and asks for another Undo.
            note = if (canUndo) "Put $restored back; ${organiser.lastMoves.size} could not go back yet (try Undo again)."
                   else "Put $restored files back where they were."
        }
    }

    /** Media URIs touched by the current plan; empty when there is no plan. */
    fun mediaUrisForPlan(): List<android.net.Uri> =
        plan?.let { organiser.mediaUris(it) } ?: emptyList()

    /** Media URIs touched by the last moves, for undo. */
    fun mediaUrisForUndo(): List<android.net.Uri> =
        organiser.mediaUris(organiser.lastMoves)

    fun overview(): String = OrgRules.summary(items)

    fun findProjects(program: String?, name: String?): String {
        val rows = OrgRules.projects(items, program, name)
        // With no items at all, the summary is shown instead of "No projects match."
        if (rows.isEmpty()) return if (items.isEmpty()) OrgRules.summary(items) else "No projects match."
        // At most 25 matches are shown, one per line, with a blank program when it is null.
        return rows.take(25).joinToString("\n") { "${it.program ?: ""} · ${it.path}" }
    }
}
