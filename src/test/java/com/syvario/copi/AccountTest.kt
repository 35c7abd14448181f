/*
 * Accounts, the agent and account memory through CopiModel, against the Kettlewick stand-in.
 */
package com.syvario.copi

import android.content.Context
import com.syvario.core.SecureStore
import kettlewick.KettlewickServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = KettlewickServer(tokens = 3).start().use()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    private fun done(model: CopiModel) = idle { !model.busy }

    @Test
    fun signUpSignInAndReset() {
        val model = CopiModel(app)
        model.signUp("ann@example.com", "secret-word"); done(model)
        assertTrue(model.signedIn)
        model.signOut()
        model.signIn("ann@example.com", "wrong-word"); done(model)
        assertEquals("Wrong email or password.", model.accountMessage)
        assertFalse(model.signedIn)
        model.signIn(" ann@example.com ", "secret-word"); done(model)
        assertEquals("ann@example.com", model.email)
        assertEquals(null, model.accountMessage)
        model.resetPassword("nobody@example.com"); done(model)
        assertEquals("No account uses that address.", model.accountMessage)
        model.resetPassword("ann@example.com"); done(model)
        assertTrue(model.accountMessage!!.startsWith("A link"))
    }

    @Test
    fun questionsToolsMemoryAndTokens() {
        val model = CopiModel(app)
        model.signUp("bo@example.com", "secret-word"); done(model)
        model.ask("   "); assertTrue(model.lines.isEmpty())
        model.ask("remember the bread is in the oven"); done(model)
        assertEquals(listOf("remember the bread is in the oven", "Remembered."), model.lines.map { it.text })
        assertEquals(1, model.tokensLeft)
        idle { runBlocking { model.account.pullMemory() }?.second == listOf("the bread is in the oven") }
        model.ask("Where is it?"); done(model)
        assertEquals("You asked: Where is it?", model.lines.last().text)
        assertEquals(0, model.tokensLeft)
        model.ask("And now?"); done(model)
        assertEquals(Role.Error, model.lines.last().role)

        // Another phone with no notes of its own gets them from the account after signing in.
        model.signOut()
        SecureStore(app, "copi").set("notes", null)
        val other = CopiModel(app)
        other.signIn("bo@example.com", "secret-word"); done(other)
        assertEquals("the bread is in the oven", app.getSharedPreferences("copi", Context.MODE_PRIVATE).getString("notes", null))
    }
}
