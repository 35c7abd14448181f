/*
 * Wraps the platform speech recogniser and text-to-speech engine, and reports what happens through
 * four replaceable callback fields. The TTS engine starts when the object is built. A speak
 * request made before the engine is ready is parked and replayed from the init callback. Starting
 * to listen cuts off any speech in progress. close releases both engines. After that, speak does
 * nothing, while startListening builds a fresh recogniser.
 */
package com.syvario.copi

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.util.Locale

/**
 * Voice in and out: the Android speech recogniser for listening, with partial results,
 * and TextToSpeech for speaking.
 */
class Voice(private val context: Context) {

    /**
     * All four callbacks default to no-ops. onPartial and onFinal get only the top hypothesis, and
     * onSpeaking reports the start and end of each utterance.
     */
    var onPartial: (String) -> Unit = {}
    var onFinal: (String) -> Unit = {}
    var onError: (String) -> Unit = {}
    var onSpeaking: (Boolean) -> Unit = {}

    /**
     * Re-evaluated on every read, so it reflects the recogniser's availability at that moment.
     */
    val canListen: Boolean get() = SpeechRecognizer.isRecognitionAvailable(context)

    private var recognizer: SpeechRecognizer? = null
    private var tts: TextToSpeech? = null
    /**
     * Stays false if the engine reports failure, so every later speak only overwrites `pending`.
     */
    private var ttsReady = false

    /** Set if we asked to speak before the engine was up; spoken once it is ready. */
    private var pending: Pair<String, String>? = null

    init {
        // Runs after construction, once the engine has started. Clearing `pending` before calling
        // speak lets a still-unready engine park the text again without losing it.
        tts = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            Log.i(TAG, "tts ready=$ttsReady engine=${tts?.defaultEngine}")
            pending?.let { (text, lang) -> pending = null; speak(text, lang) }
        }
        // The stop and error paths also report false, so an utterance that is cut off or fails
        // does not leave the speaking state stuck on.
        tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String?) { Log.i(TAG, "tts start $id"); onSpeaking(true) }
            override fun onDone(id: String?) { Log.i(TAG, "tts done $id"); onSpeaking(false) }
            override fun onStop(id: String?, interrupted: Boolean) { Log.i(TAG, "tts stop $id"); onSpeaking(false) }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { Log.w(TAG, "tts error $id"); onSpeaking(false) }
        })
    }

    // --- listening ---------------------------------------------------------------------

    fun startListening(language: String) {
        // Stops any speech in progress before the recogniser starts.
        stopSpeaking()

        // One recogniser is reused across calls, but its listener is replaced each time, so only
        // the latest listener's callbacks fire.
        val rec = recognizer ?: SpeechRecognizer.createSpeechRecognizer(context).also { recognizer = it }
        rec.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(params: Bundle?) { Log.i(TAG, "listening") }
            override fun onRmsChanged(rms: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onBeginningOfSpeech() {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}

            override fun onPartialResults(partial: Bundle?) {
                partial?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.let(onPartial)
            }

            override fun onResults(results: Bundle?) {
                // Missing results give an empty string, and onFinal is still called with it.
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull().orEmpty()
                Log.i(TAG, "heard: $text")
                onFinal(text)
            }

            override fun onError(error: Int) {
                Log.w(TAG, "listen error $error")
                // The qualifier is needed because this listener's own onError(Int) hides the Voice
                // callback field.
                this@Voice.onError(explain(error))
            }
        })

        // EXTRA_PARTIAL_RESULTS is what makes the recogniser deliver onPartialResults while the
        // person is still speaking.
        rec.startListening(
            Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true),
        )
    }

    fun stopListening() { recognizer?.stopListening() }

    /**
     * Maps recogniser error codes to messages. Related codes share a message, and any unlisted
     * code includes its number.
     */
    private fun explain(code: Int) = when (code) {
        SpeechRecognizer.ERROR_AUDIO -> "The microphone didn't give any sound."
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "coπ needs the microphone. Allow it in the phone's settings."
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
            "Speech recognition needs the internet on this phone."
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE ->
            "This phone can't recognise that language yet."
        SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_SPEECH_TIMEOUT ->
            "I didn't catch that. Hold the button and speak."
        else -> "Speech recognition stopped (error $code)."
    }

    // --- speaking ----------------------------------------------------------------------

    fun speak(text: String, language: String) {
        val t = tts ?: return
        if (text.isBlank()) return
        // Only the latest request is kept, together with its language, so earlier unready calls
        // are dropped.
        if (!ttsReady) { pending = text to language; return }
        t.language = Locale.forLanguageTag(language)
        // QUEUE_FLUSH drops anything already queued or playing. The time-based utterance id is
        // what the progress listener receives and logs.
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "copi-${System.currentTimeMillis()}")
    }

    fun stopSpeaking() { tts?.stop() }

    /**
     * Nulling both fields makes speak return at once afterwards, and lets startListening create a
     * new recogniser if it is called again.
     */
    fun close() {
        recognizer?.destroy()
        recognizer = null
        tts?.shutdown()
        tts = null
    }

    companion object {
        const val TAG = "copi"
    }
}
