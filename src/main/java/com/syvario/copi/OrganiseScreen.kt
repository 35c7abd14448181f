/*
 * Builds the organise screen as one scrolling Compose list from an OrganiseState and an
 * OrganiseActions handle. OrganiseScreen checks state flags and collections to decide which
 * sections appear. Of the sections shown, the header, options, items footer and plan footer
 * receive the actions. Btn and mb are helpers for a bordered rectangular button and byte-size
 * text.
 */
package com.syvario.copi

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvario.organiser.OrgItem
import com.syvario.organiser.OrgKind
import com.syvario.organiser.OrgMove

/**
 * Primary buttons invert the colours (paper fill, ink text); disabled ones grey the border and
 * text and ignore clicks.
 */
@Composable
internal fun Btn(label: String, primary: Boolean = false, enabled: Boolean = true, click: () -> Unit) {
    Box(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .background(if (primary) Paper else Ink, RectangleShape)
            .border(1.dp, if (enabled) Paper else Dim, RectangleShape)
            .clickable(enabled = enabled, onClick = click)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        Text(label, color = if (primary) Ink else if (enabled) Paper else Dim, fontWeight = FontWeight.Bold)
    }
}

/**
 * Uses decimal units: 1_500_000_000 gives "1.5 GB" and 2_500_000 gives "2.5 MB"; anything under a
 * billion stays in MB, so 999_999_999 prints "1000.0 MB".
 */
private fun mb(bytes: Long): String {
    if (bytes >= 1_000_000_000) return "%.1f GB".format(bytes.toDouble() / 1_000_000_000.0)
    return "%.1f MB".format(bytes.toDouble() / 1_000_000.0)
}

@Composable
fun OrganiseScreen(s: OrganiseState, a: OrganiseActions) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(16.dp).testTag("organise"),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { OrganiseHeader(a) }
        item { OrganiseOptions(s, a) }
        // The hint shows while scanning or working, but progress only while scanning.
        if (s.scanning || s.working) item { ScanningHint() }

        if (s.scanning) item { ScanProgress(s) }

        if (s.note.isNotEmpty()) item { NoteBlock(s) }

        if (s.folders.isNotEmpty()) {
            item { FoldersTitle() }
            val rows = ItemsContentWrapper(s.folders, s)
            items(s.folders.size) { i -> with(rows) { FolderRow(i) } }
        }

        if (s.items.isNotEmpty()) {
            item { ItemsTitle(s) }

            val programs = s.programs()
            if (programs.isNotEmpty()) {
                item { ProgramsTitle() }
                item { ProgramsList(programs) }
                item { ProgramsFooter() }
                // Projects appear only when programs exist, capped at 30 rows.
                items(s.projects().take(30)) { f -> ProjectRow(f) }
            }
            item { with(OrganiseActionsRow(s, a)) { Row() } }
        }

        // A null duplicates value adds no rows; otherwise at most 30 groups show.
        s.duplicates?.let { groups ->
            items(groups.take(30)) { g -> DuplicateGroup(g) }
        }

        s.plan?.let { plan ->
            if (plan.isNotEmpty()) {
                item { PlanTitle() }
                val row = OrganiseScreenItemContent(plan)
                items(minOf(plan.size, 40)) { i -> row(this, i) }
                // With 55 plan entries, 40 rows render and then this overflow row.
                if (plan.size > 40) item { PlanOverflow(plan) }
                item { PlanFooter(plan, s, a) }
            }
        }

        item { OrganiseFooter() }
    }
}

@Composable
private fun OrganiseHeader(a: OrganiseActions) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.organise), color = Paper, fontWeight = FontWeight.Black, fontSize = 28.sp)
        Spacer(Modifier.weight(1f))
        Btn(stringResource(R.string.back), click = a.back)
    }
}

@Composable
private fun OrganiseOptions(s: OrganiseState, a: OrganiseActions) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.organise_intro), color = Paper)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (s.scanning) Btn(stringResource(R.string.stop), primary = true) { s.stop() }
            else Btn(stringResource(R.string.scan), primary = true, enabled = !s.working, click = a.scan)
            Btn(stringResource(R.string.add_folder), enabled = !s.scanning, click = a.addFolder)
        }
    }
}

@Composable
private fun ScanningHint() = LinearProgressIndicator(Modifier.fillMaxWidth(), color = Paper, trackColor = Dim.copy(alpha = 0.3f))

@Composable
private fun ScanProgress(s: OrganiseState) = Text(stringResource(R.string.looked_at, s.seen), color = Dim)

@Composable
private fun NoteBlock(s: OrganiseState) = Text(s.note, color = Paper, modifier = Modifier.testTag("organise-note"))

@Composable
private fun FoldersTitle() = Title(stringResource(R.string.your_folders))

@Composable
private fun ItemsTitle(s: OrganiseState) {
    Column {
        Text(stringResource(R.string.k_music, s.count(OrgKind.audio)), color = Paper)
        Text(stringResource(R.string.k_video, s.count(OrgKind.video)), color = Paper)
        Text(stringResource(R.string.k_pictures, s.count(OrgKind.image)), color = Paper)
        Text(stringResource(R.string.k_projects, s.count(OrgKind.project)), color = Paper)
    }
}

@Composable
private fun ProgramsTitle() = Title(stringResource(R.string.by_program))

@Composable
private fun ProgramsList(programs: List<Pair<String, Int>>) =
    Text(programs.joinToString("\n") { (p, n) -> "$p: $n" }, color = Paper)

@Composable
private fun ProgramsFooter() = Title(stringResource(R.string.newest_projects))

@Composable
private fun ProjectRow(f: OrgItem) {
    Column {
        Text(f.name, color = Paper)
        Text("${f.program ?: ""} \u00b7 ${f.folder}", color = Dim, fontSize = 12.sp, maxLines = 1)
    }
}

@Composable
private fun DuplicateGroup(g: List<OrgItem>) {
    Column {
        Text(stringResource(R.string.same_file, mb(g.first().size)), color = Paper, fontWeight = FontWeight.Bold)
        g.forEach { Text(it.path, color = Dim, fontSize = 12.sp) }
    }
}

@Composable
private fun PlanTitle() = Text(stringResource(R.string.tidy_explain), color = Paper)

@Composable
private fun PlanOverflow(plan: List<OrgMove>) = Text(stringResource(R.string.and_more, plan.size - 40), color = Dim)

@Composable
private fun PlanFooter(plan: List<OrgMove>, s: OrganiseState, a: OrganiseActions) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Btn(stringResource(R.string.move_n, plan.size), primary = true, enabled = !s.working, click = a.applyPlan)
        Btn(stringResource(R.string.cancel), enabled = !s.working) { s.cancelPlan() }
    }
}

@Composable
private fun OrganiseFooter() = Text(stringResource(R.string.organise_privacy), color = Dim, fontSize = 13.sp)

@Composable
private fun Title(text: String) = Text(text, color = Paper, fontWeight = FontWeight.Bold, fontSize = 18.sp)
