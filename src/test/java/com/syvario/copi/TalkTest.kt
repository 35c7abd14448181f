/*
 * The conversation through MainActivity, signed up on its sign-in screen: typed and spoken
 * questions, answers heard again, error lines, tools the agent calls and settings kept in the
 * store, with Robolectric's speech shadows; then sign-out, a password reset and signing in again.
 */
package com.syvario.copi

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import androidx.lifecycle.ViewModelProvider
import kettlewick.KettlewickServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    private val server = KettlewickServer().start().use()

    @After
    fun stop() = server.stop()

    private fun heard(text: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }

    @Test
    fun talkTypeHearToolsAndSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[CopiModel::class.java]
        type(activity, "email", "cy@example.com"); type(activity, "password", "secret-word")
        click(activity, activity.getString(R.string.new_account))
        click(activity, activity.getString(R.string.create_account)); idle { model.signedIn }
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        spoken.onInitListener.onInit(TextToSpeech.SUCCESS)

        type(activity, "typed", "What is bread?")
        click(activity, "Send"); idle { !model.busy }
        val shown = texts(activity)
        assertEquals("You asked: What is bread?", shown[shown.indexOf("What is bread?") + 1])
        assertEquals(listOf("You asked: What is bread?"), spoken.spokenTextList)

        click(activity, "Settings")
        click(activity, activity.getString(R.string.speak_on))
        click(activity, "SV")
        press(activity, activity.getString(R.string.hold_to_talk))
        assertTrue(activity.getString(R.string.listening) in texts(activity))
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("sv-SE", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnPartialResults(heard("Where is"))
        assertTrue("Where is" in texts(activity))
        recognizer.triggerOnResults(heard("Where is the oven?")); idle { !model.busy }
        assertEquals("You asked: Where is the oven?", texts(activity).last { it.startsWith("You asked") })
        assertEquals(1, spoken.spokenTextList.size)
        click(activity, "You asked: Where is the oven?")
        assertEquals("You asked: Where is the oven?", spoken.lastSpokenText)

        spoken.utteranceProgressListener.onStart("again"); idle { model.speaking }
        press(activity, activity.getString(R.string.speaking))
        // Listening cuts the answer off, which the engine reports as a stop.
        spoken.utteranceProgressListener.onStop("again", true)
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals(Role.Error, model.lines.last().role)
        assertTrue(activity.getString(R.string.hold_to_talk) in texts(activity))

        model.ask("breakin_bread_open /news"); idle { !model.busy }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.site.example/news", page.dataString)

        val again = CopiModel(model.getApplication())
        assertEquals("sv-SE", again.language)
        assertFalse(again.speakAnswers)
        click(activity, activity.getString(R.string.sign_out))
        assertTrue(activity.getString(R.string.sign_in_title) in texts(activity))
        type(activity, "email", "cy@example.com")
        click(activity, activity.getString(R.string.forgot)); idle { !model.busy }
        assertTrue(texts(activity).any { it.startsWith("A link to choose a new password") })
        type(activity, "password", "secret-word")
        click(activity, activity.getString(R.string.sign_in)); idle { model.signedIn }
    }
}
