/*
 * Organise: OrgRules' rules, and the Organiser through CopiModel's OrganiseState over the media
 * store and documents stand-ins (scan, duplicates, a tidy plan applied and undone, the tools).
 */
package com.syvario.copi

import android.provider.DocumentsContract
import com.syvario.organiser.OrgItem
import com.syvario.organiser.OrgKind
import com.syvario.organiser.OrgRules
import com.syvario.organiser.Organiser
import host.FolderDocuments
import host.MediaStoreFolder
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Writes a file of the given bytes, last changed in June 2021. */
fun put(root: File, path: String, bytes: ByteArray = path.toByteArray()) =
    File(root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(1_622_505_600_000) }

@RunWith(RobolectricTestRunner::class)
class OrganiseTest {
    private fun item(path: String, kind: OrgKind, size: Long = 1, source: String = "tree") =
        OrgItem(path, kind, null, size, 1_622_505_600_000, false, "content://$path", source)

    @Test
    fun rules() {
        assertEquals(OrgKind.project to "Logic Pro", OrgRules.classify("Song.LOGICX"))
        assertEquals(OrgKind.audio to null, OrgRules.classify("a.flac"))
        assertNull(OrgRules.classify("notes.txt"))
        assertEquals("external_primary/Music", OrgRules.pathFromDocId("primary:Music/"))
        assertEquals("1234-abcd", OrgRules.pathFromDocId("1234-ABCD:"))
        assertEquals("external_primary/DCIM/Camera/a.jpg", OrgRules.pathFromMedia("external", "/DCIM/Camera/", "a.jpg"))
        val song = item("external_primary/Download/a.mp3", OrgKind.audio, source = "media")
        assertEquals("external_primary/Music/BB Library/2021", OrgRules.targetFolder(song))
        assertEquals("x/Work/BB Library/Video/2021", OrgRules.targetFolder(item("x/Work/a.mp4", OrgKind.video), "x/Work"))
        assertFalse(OrgRules.mediaCanReturn(song))
        assertTrue(OrgRules.mediaCanReturn(item("external_primary/Music/a.mp3", OrgKind.audio)))
        assertEquals("a (3).mp3", OrgRules.freeName("a.mp3", setOf("a.mp3", "a (2).mp3")))
        assertEquals("README (2)", OrgRules.freeName("README", setOf("README")))
        val marked = OrgRules.markProjects(listOf(item("x/P/p.als", OrgKind.project), item("x/P/s/k.wav", OrgKind.audio), item("x/Q/k.wav", OrgKind.audio)))
        assertEquals(listOf(false, true, false), marked.map { it.inProject })
        assertTrue(OrgRules.staysPut(marked[1]) && OrgRules.staysPut(item("x/BB Library/a.jpg", OrgKind.image)))
        val big = listOf(item("a.jpg", OrgKind.image, 200_000), item("b.jpg", OrgKind.image, 200_000), item("c.jpg", OrgKind.image, 99_000), item("d.jpg", OrgKind.image, 99_000))
        assertEquals(listOf(big.take(2)), OrgRules.sameSizeGroups(big))
        val projects = listOf(item("x/old.als", OrgKind.project).copy(program = "Ableton Live", modified = 1),
            item("x/new.als", OrgKind.project).copy(program = "Ableton Live", modified = 2), item("x/b.flp", OrgKind.project).copy(program = "FL Studio"))
        assertEquals(listOf("x/new.als", "x/old.als"), OrgRules.projects(projects, "ableton", null).map { it.path })
        assertEquals(listOf("x/old.als"), OrgRules.projects(projects, null, "OLD").map { it.path })
    }

    @Test
    fun scanDuplicatesTidyAndUndo() {
        val media = Files.createTempDirectory("media").toFile()
        val disk = Files.createTempDirectory("disk").toFile()
        MediaStoreFolder.register(media)
        FolderDocuments.register(disk)
        put(media, "Music/song.mp3"); put(media, "Download/tune.mp3")
        val photo = ByteArray(150_000) { it.toByte() }
        put(disk, "Work/beat.als"); put(disk, "Work/stems/kick.wav")
        put(disk, "Mixed/a.jpg", photo); put(disk, "Mixed/old/a.jpg", photo); put(disk, "Mixed/clip.mp4")

        val model = CopiModel(RuntimeEnvironment.getApplication())
        val state = model.organise
        state.addFolder(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "primary:Work"))
        state.addFolder(DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, "primary:Mixed"))
        state.scan(mediaAllowed = true); idle { !state.scanning }
        assertEquals(listOf(3, 1, 2, 1), listOf(OrgKind.audio, OrgKind.video, OrgKind.image, OrgKind.project).map(state::count))
        assertEquals("Music 3, video 1, pictures 2, projects 1 (Ableton Live: 1).", model.runTool("library_overview", JSONObject()))
        assertEquals("Ableton Live · external_primary/Work/beat.als", model.runTool("find_projects", JSONObject().put("program", "live")))

        state.findDuplicates(); idle { !state.working }
        assertEquals(listOf(listOf("a.jpg", "a.jpg")), state.duplicates!!.map { g -> g.map { it.name } })

        state.makePlan()
        assertEquals(listOf("song.mp3", "a.jpg", "clip.mp4", "a (2).jpg"), state.plan!!.map { it.newName ?: it.path.substringAfterLast('/') })
        state.applyPlan(); idle { !state.working }
        assertTrue(File(media, "Music/BB Library/2021/song.mp3").exists())
        assertTrue(File(disk, "Mixed/BB Library/Pictures/2021/a (2).jpg").exists())
        assertTrue(File(disk, "Mixed/BB Library/Video/2021/clip.mp4").exists())
        assertTrue(File(media, "Download/tune.mp3").exists() && File(disk, "Work/stems/kick.wav").exists())

        state.undo(); idle { !state.working }
        assertFalse(state.canUndo)
        for (path in listOf("Mixed/a.jpg", "Mixed/old/a.jpg", "Mixed/clip.mp4")) assertTrue(path, File(disk, path).exists())
        assertTrue(File(media, "Music/song.mp3").exists())

        // Stop: the scan ends at the progress report that cancels it.
        (1..30).forEach { put(media, "Pictures/p$it.jpg") }
        val organiser = Organiser(RuntimeEnvironment.getApplication())
        assertEquals(25, runBlocking { organiser.scan(true) { organiser.cancel() } }.second)
    }
}
