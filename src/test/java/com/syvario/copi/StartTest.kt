/*
 * The start: Robolectric builds MainActivity and sets it going against the Kettlewick stand-in on
 * this machine, then writes the window to target/start-<show>.png and prints the texts on screen.
 * -Dshow=signin (the default), talk or organise picks what is shown; organise scans prepared files
 * through the media store and documents stand-ins. Run alone it is the README's start command;
 * in the test run it checks that the sign-in screen shows.
 */
package com.syvario.copi

import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import host.FolderDocuments
import host.MediaStoreFolder
import java.nio.file.Files
import kettlewick.KettlewickServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartTest {
    @Test
    fun start() {
        val server = KettlewickServer().start().use()
        val show = System.getProperty("show") ?: "signin"
        // Tall enough for the whole tidy plan and its overflow row.
        if (show == "organise") RuntimeEnvironment.setQualifiers("h2800dp")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val model = ViewModelProvider(activity)[CopiModel::class.java]
        when (show) {
            "talk" -> {
                model.signUp("start@example.com", "secret-word")
                idle { model.signedIn }
                model.ask("What can you do?")
                idle { !model.busy }
            }
            "organise" -> {
                val media = Files.createTempDirectory("media").toFile()
                val disk = Files.createTempDirectory("disk").toFile()
                (1..45).forEach { put(media, "Pictures/p$it.jpg") }
                put(disk, "Work/Live/set.als"); put(disk, "Work/Beat/beat.flp")
                put(disk, "Work/Pix/a.jpg", ByteArray(150_000)); put(disk, "Work/Pix/old/a.jpg", ByteArray(150_000))
                MediaStoreFolder.register(media)
                FolderDocuments.register(disk)
                val organise = model.organise
                model.organising = true
                organise.addFolder(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "primary:Work"))
                organise.scan(mediaAllowed = true); idle { !organise.scanning }
                organise.findDuplicates(); idle { !organise.working }
                organise.makePlan()
            }
        }
        val shown = texts(activity)
        println("coπ shows ($show, ${png(activity, "start-$show")}):\n" + shown.joinToString("\n"))
        server.stop()
        if (show == "signin") assertTrue(shown.containsAll(listOf(activity.getString(R.string.intro), activity.getString(R.string.sign_in_title))))
    }
}
