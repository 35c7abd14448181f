/*
 * The Organise screen through MainActivity over the media store and documents stand-ins: every
 * button, with the folder picker answered as the host would.
 */
package com.syvario.copi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.lifecycle.ViewModelProvider
import host.FolderDocuments
import host.MediaStoreFolder
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class OrganiseScreenTest {
    private fun allowWrite(activity: Activity) =
        shadowOf(activity).callOnActivityResult(shadowOf(activity).lastIntentSenderRequest.requestCode, Activity.RESULT_OK, null)

    @Test
    fun everyButton() {
        val disk = Files.createTempDirectory("disk").toFile()
        val media = Files.createTempDirectory("media").toFile()
        MediaStoreFolder.register(media)
        put(media, "DCIM/cat.png")
        FolderDocuments.register(disk)
        val photo = ByteArray(150_000) { it.toByte() }
        put(disk, "Mixed/a.jpg", photo); put(disk, "Mixed/old/a.jpg", photo); put(disk, "Mixed/Work/beat.flp")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = ViewModelProvider(activity)[CopiModel::class.java].organise

        click(activity, "Organise files")
        click(activity, "Add folder")
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "primary:Mixed")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(tree))
        click(activity, "Scan"); idle { !state.scanning }
        val shown = texts(activity)
        assertTrue(shown.containsAll(listOf("external_primary/Mixed", "Pictures: 3", "Projects: 1", "FL Studio: 1")))

        click(activity, "Remove")
        assertFalse("external_primary/Mixed" in texts(activity))
        click(activity, "Duplicates"); idle { !state.working }
        assertTrue("Same file, 0.2 MB each:" in texts(activity))
        click(activity, "Tidy")
        click(activity, "Cancel")
        assertFalse("Move 3 files" in texts(activity))
        click(activity, "Tidy")
        // The media file moves only once the write request is allowed.
        click(activity, "Move 3 files")
        assertTrue(File(media, "DCIM/cat.png").exists())
        allowWrite(activity); idle { !state.working }
        assertTrue(File(disk, "Mixed/BB Library/Pictures/2021/a (2).jpg").exists())
        assertTrue(File(media, "Pictures/BB Library/2021/cat.png").exists())
        click(activity, "Undo"); allowWrite(activity); idle { !state.working }
        assertTrue(File(disk, "Mixed/old/a.jpg").exists() && File(disk, "Mixed/a.jpg").exists() && File(media, "DCIM/cat.png").exists())
        click(activity, "Back")
        assertTrue("Organise files" in texts(activity))
    }
}
