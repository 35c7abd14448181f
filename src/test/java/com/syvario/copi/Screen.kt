/*
 * Test helpers that drive MainActivity under Robolectric through Compose's semantics: let the main
 * looper and frames run until a condition holds, read the texts on screen, click or touch a
 * labelled control, type into a tagged field and save the window as a PNG.
 */
package com.syvario.copi

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

fun idle(seconds: Int = 20, until: () -> Boolean = { true }) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        if (until()) return
        assertTrue("still waiting after $seconds s", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

private fun composeRoot(view: View): ViewRootForTest? =
    view as? ViewRootForTest ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { composeRoot(g.getChildAt(it)) } }

private fun nodes(activity: Activity): List<SemanticsNode> {
    idle()
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    return all(composeRoot(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
}

private fun SemanticsNode.words(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map(AnnotatedString::text)

/** Every text on screen, top to bottom as composed. */
fun texts(activity: Activity): List<String> = nodes(activity).flatMap { it.words() }.filter(String::isNotBlank)

/** Clicks the control whose text is label, or that holds it. */
fun click(activity: Activity, label: String) {
    val node = nodes(activity).firstOrNull { label in it.words() && it.config.getOrNull(SemanticsActions.OnClick) != null }
    checkNotNull(node) { "no control \"$label\" in ${texts(activity)}" }.config[SemanticsActions.OnClick].action!!()
    idle()
}

/** Touches the control that shows label as a finger does, down and up at its centre. */
fun press(activity: Activity, label: String) {
    val at = nodes(activity).first { label in it.words() }.boundsInWindow.center
    val time = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at.x, at.y, 0))
    idle()
}

/** Types text into the field with the test tag. */
fun type(activity: Activity, tag: String, text: String) {
    val node = nodes(activity).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
    node.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    idle()
}

/** Draws the window into target/<name>.png. */
fun png(activity: Activity, name: String): File {
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    return File("target/$name.png").also { f -> f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}
