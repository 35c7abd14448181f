/*
 * Renders one move as a lazy-list row: its current file name, then an arrow line to the target
 * folder and resulting name, looked up by index.
 */
package com.syvario.copi

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

import com.syvario.organiser.OrgMove

// ---------- Content for Moves items ----------
internal class OrganiseScreenItemContent(private val items: List<OrgMove>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must fall within items, or the lookup throws.
        val move = items[index]
        Column {
            Text(move.path.substringAfterLast('/'), color = Paper)
            // A null newName keeps the file's name, so path "a/b.txt" moved to "c" shows "→
            // c/b.txt".
            val dest = move.newName ?: move.path.substringAfterLast('/')
            Text("→ ${move.to}/$dest", color = Dim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
