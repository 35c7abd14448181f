/*
 * Runs the phone-side coπ assistant as a view model whose Compose state the screen reads, covering
 * account, voice, language and the conversation. A question, spoken or typed, goes through ask,
 * which loops brain.step, runs any tool calls with run and feeds their results back, for at most
 * MAX_STEPS rounds. The busy flag is shared by ask, pressTalk and account actions, so each refuses
 * to start while another is running. Notes live in the "notes" key of the store, are merged with
 * account memory after sign-in and are pushed back when a tool remembers something.
 */
package com.syvario.copi

import android.app.Application
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvario.core.Account
import com.syvario.core.SecureStore
import com.syvario.organiser.Organiser
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * coπ on the phone. Hold to talk (or type), and coπ answers, aloud if wanted. The brain may
 * call a few tools that run on the phone: opening pages, remembering notes, and the Organise
 * index of the person's files.
 */
class CopiModel(app: Application) : AndroidViewModel(app) {
    /**
     * Keys kept here are "language", "speak" and "notes".
     */
    private val store = SecureStore(app, "copi")
    val account = Account(store)
    private val brain = BBBrain(account)
    val voice = Voice(app)
    /** Searches over the Organise index. */
    val organise = OrganiseState(Organiser(app), viewModelScope)

    var signedIn by mutableStateOf(account.signedIn); private set
    var email: String? by mutableStateOf(account.email); private set
    /**
     * Set before any asynchronous work starts and cleared in a finally block, so it is reset even
     * when the work fails.
     */
    var busy by mutableStateOf(false); internal set
    var listening by mutableStateOf(false); private set
    var heard by mutableStateOf("") ; private set
    var speaking by mutableStateOf(false) ; internal set
    var tokensLeft: Int? by mutableStateOf(null); private set
    var accountMessage: String? by mutableStateOf(null)
    var language by mutableStateOf(store.get("language") ?: defaultLanguage()); private set
    /**
     * A missing value counts as on; only the stored string "off" turns spoken answers off.
     */
    var speakAnswers by mutableStateOf(store.get("speak") != "off"); private set
    var previewTalk by mutableStateOf(false)
    var organising by mutableStateOf(false)

    /**
     * The page a tool asked to show. The screen does the showing.
     */
    var openPage: (String) -> Unit = {}

    /** The conversation sent to the brain. Model steps carry text and tool calls. */
    private val turns = mutableListOf<Turn>()
    /**
     * Filled by loadMemory and placed into the brain's profile text, capped at 1000 characters
     * there.
     */
    private var accountProfile = ""
    /**
     * Stored one per line, which is why notes are split on newlines when read back.
     */
    private val notes = mutableListOf<String>()

    /**
     * The email is trimmed before it reaches the account, and afterSignIn runs only if the call
     * returns without throwing.
     */
    fun signIn(email: String, password: String) = accountAction { account.signIn(email.trim(), password); afterSignIn() }
    fun signUp(email: String, password: String) = accountAction { account.signUp(email.trim(), password); afterSignIn() }
    fun resetPassword(email: String) = accountAction { account.sendPasswordReset(email.trim()); accountMessage = "A link to choose a new password is on its way to ${email.trim()}." }
    /**
     * Local notes are kept; only the conversation, account state and account profile are cleared.
     */
    fun signOut() { account.signOut(); signedIn = false; email = null; tokensLeft = null; turns.clear(); lines.clear(); accountProfile = "" }

    private suspend fun afterSignIn() {
        signedIn = true; email = account.email; accountMessage = null
        // The memory kept with the account is merged into the local notes.
        loadMemory()
    }

    /**
     * A thrown exception becomes accountMessage, falling back to a generic text when it has no
     * message.
     */
    private fun accountAction(block: suspend () -> Unit) {
        if (busy) return
        busy = true; accountMessage = null
        viewModelScope.launch {
            try { block() } catch (e: Exception) { accountMessage = e.message ?: "Something went wrong." } finally { busy = false }
        }
    }

    private suspend fun loadMemory() {
        // When pullMemory yields null, the profile and notes stay as they were.
        val got = account.pullMemory() ?: return
        accountProfile = got.first
        // Account notes first, local ones after; duplicates dropped, the last 50 kept.
        val merged = (got.second + notes).distinct().takeLast(50)
        notes.clear(); notes.addAll(merged); saveNotes()
    }

    /** The conversation as shown, oldest first; the answers a tool gave never show. */
    data class Line(val fromYou: Boolean, val text: String, val failed: Boolean = false) {
        val role get() = if (failed) Role.Error else if (fromYou) Role.You else Role.Answer
    }
    val lines = mutableStateListOf<Line>()

    init {
        voice.onPartial = { heard = it }
        /**
         * A blank final result only ends listening and asks nothing.
         */
        voice.onFinal = { text -> listening = false; heard = ""; if (text.isNotBlank()) ask(text) }
        voice.onError = { msg -> listening = false; heard = ""; lines += Line(false, msg, failed = true) }
        voice.onSpeaking = { on -> viewModelScope.launch { speaking = on } }
        /**
         * Blank lines are dropped, so a missing key yields no notes.
         */
        notes.addAll((store.get("notes") ?: "").split("\n").filter(String::isNotBlank))
        /**
         * signedIn was read from the account at construction, so memory is fetched at once for a
         * stored session.
         */
        if (signedIn) viewModelScope.launch { loadMemory() }
    }

    fun pickLanguage(tag: String) { language = tag; store.set("language", tag) }

    fun toggleSpeak() { speakAnswers = !speakAnswers; store.set("speak", if (speakAnswers) "on" else "off"); if (!speakAnswers) voice.stopSpeaking() }

    /** Hold to talk: listens in the chosen language until released. */
    fun pressTalk() { if (busy) return; heard = ""; listening = true; voice.startListening(language) }
    /**
     * The result arrives later through onFinal, which clears listening.
     */
    fun releaseTalk() { if (listening) voice.stopListening() }

    /** Speaks an answer again. */
    fun hear(line: Line) = voice.speak(line.text, language)

    /** A question, typed or heard, answered through the brain's tool steps. */
    fun ask(text: String) {
        val question = text.trim()
        // Empty questions are ignored, and so are any questions asked while busy.
        if (question.isEmpty() || busy) return
        lines += Line(true, question)
        turns += Turn.User(question)
        busy = true
        viewModelScope.launch {
            try {
                var reply = ""
                var steps = 0
                // Only the last 30 turns are sent, and the window is cut to begin at a user turn.
                // If it starts with Tool or Model turns, those are dropped.
                var turn = brain.step(turns.takeLast(30).dropWhile { it !is Turn.User }, profile(), language)
                while (true) {
                    tokensLeft = brain.tokensLeft
                    // The model turn is recorded even when it carries calls, so the Tool turn that
                    // follows has the calls it answers.
                    turns += Turn.Model(turn.text, turn.calls)
                    if (turn.calls.isEmpty()) { reply = turn.text; break }
                    // Text that comes with tool calls is shown at once as an interim line.
                    if (turn.text.isNotBlank()) lines += Line(false, turn.text)
                    val results = turn.calls.map { it.name to run(it) }
                    turns += Turn.Tool(results)
                    // After the sixth round of tool calls the brain is not asked again. reply
                    // stays empty, so the fallback text is shown.
                    if (++steps >= MAX_STEPS) break
                    turn = brain.step(turns.takeLast(30).dropWhile { it !is Turn.User }, profile(), language)
                }
                val answer = reply.ifBlank { "I couldn't finish that in a few steps. Try saying it another way." }
                lines += Line(false, answer)
                if (speakAnswers) voice.speak(answer, language)
            } catch (e: Exception) {
                Log.w("copi", "ask failed", e)
                // A brain failure while the account reports signed out moves the shown state to
                // signed out.
                if (e is BrainFailure && !account.signedIn) { signedIn = false }
                lines += Line(false, e.message ?: "Something went wrong.", failed = true)
                // Trailing turns are removed until a Model turn without calls ends the list, so
                // the failed question and its unanswered calls are not resent next time. With no
                // such turn, the list empties.
                while (turns.isNotEmpty() && (turns.last() as? Turn.Model)?.calls?.isEmpty() != true) turns.removeAt(turns.size - 1)
            } finally { busy = false }
        }
    }

    /** Runs one tool directly. */
    fun runTool(name: String, args: JSONObject): String = run(Call(name, args))

    /** Does what one tool call asked for and returns its result text. */
    private fun run(call: Call): String = when (call.name) {
        "breakin_bread_open" -> { val page = Tools.pageFor(call.args); openPage(page); "Opened $page on the phone." }
        "library_overview" -> organise.overview()
        "find_projects" -> organise.findProjects(
            call.args.optString("program").ifBlank { null },
            call.args.optString("name").ifBlank { null })
        "remember" -> {
            // The note is trimmed and cut to 300 characters.
            val note = call.args.optString("note").trim().take(300)
            // A non-empty note is added, saved locally, then pushed with the whole notes list and
            // profile in the background.
            if (note.isEmpty()) "Nothing to remember."
            else { notes.add(note); saveNotes(); viewModelScope.launch { account.pushMemory(accountProfile, notes) }; "Remembered." }
        }
        else -> "There is no tool called ${call.name} on the phone."
    }

    /**
     * Built for every brain step from a fixed description, the account profile, capped at 1000
     * characters, and the last 15 notes joined with "; ".
     */
    private fun profile(): String {
        val parts = StringBuilder(
            "coπ is running on the person's Android phone right now, not on their Mac: " +
            "no programs or files here, only the tools given " +
            "(open Breakin' Bread pages, remember, and the Organise index of their music, video, " +
            "pictures and project files). Keep answers short enough to be spoken.")
        if (accountProfile.isNotBlank()) parts.append("\n").append(accountProfile.take(1000))
        if (notes.isNotEmpty()) parts.append("\nThey asked coπ to remember: ").append(notes.takeLast(15).joinToString("; "))
        return parts.toString()
    }

    private fun saveNotes() = store.set("notes", notes.joinToString("\n"))

    /**
     * Closes the voice when the view model is cleared.
     */
    override fun onCleared() { voice.close() }

    companion object {
        /** Tool steps one question may take before the answer is whatever was said. */
        const val MAX_STEPS = 6

        /**
         * Pairs of language tag and display name.
         */
        val LANGUAGES = listOf("en-US" to "English", "sv-SE" to "Svenska", "fr-FR" to "Français", "es-ES" to "Español", "de-DE" to "Deutsch")
        /**
         * Matches the device language against tag prefixes, so "sv" gives "sv-SE". Anything
         * unmatched gives "en-US".
         */
        fun defaultLanguage() = LANGUAGES.firstOrNull { it.first.startsWith(Locale.getDefault().language) }?.first ?: "en-US"
    }
}
