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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val Ink = Color(0xFF0A0A0A)
private val Paper = Color.White
private val Dim = Color(0xFFB8B8B8)

/**
 * Primary buttons invert the colours (paper fill, ink text); disabled ones grey the border and
 * text and ignore clicks.
 */
@Composable
private fun Btn(label: String, primary: Boolean = false, enabled: Boolean = true, click: () -> Unit) {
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
    val gb = bytes.toDouble() / 1_000_000_000.0; if (bytes >= 1_000_000_000) return "%.1f GB".format(gb)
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
            items(s.folders) { f -> FolderRow(f, s.selectedFolderId) }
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
            item { ItemsFooter(s, a) }
        }

        // A null duplicates value adds no rows; otherwise at most 30 groups show.
        s.duplicates?.let { groups ->
            items(groups.take(30)) { g -> DuplicateGroup(g) }
        }

        s.plan?.let { plan ->
            if (plan.isNotEmpty()) {
                item { PlanTitle() }
                items(plan.take(40)) { p -> PlanRow(p) }
                // With 55 plan entries, 40 rows render and then this overflow row.
                if (plan.size > 40) item { PlanOverflow(plan) }
                item { PlanFooter(plan, s, a) }
            }
        }

        item { OrganiseFooter() }
    }
}
