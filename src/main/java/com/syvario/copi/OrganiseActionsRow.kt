/*
 * Lays out three buttons side by side. Their enabled flags are read from OrganiseState. Duplicates
 * and Tidy call into that state, and Undo calls into actions.
 */
package com.syvario.copi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** The Duplicates / Tidy / Undo actions row, an item in a LazyColumn. */
internal class OrganiseActionsRow(
    private val state: OrganiseState,
    private val actions: OrganiseActions,
) {
    @Composable
    fun LazyItemScope.Row() {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Duplicates and Tidy are both disabled whenever working or scanning is true.
            Btn(stringResource(R.string.duplicates), enabled = !state.working && !state.scanning, click = state::findDuplicates)
            Btn(stringResource(R.string.tidy), enabled = !state.working && !state.scanning, click = state::makePlan)
            // Undo appears only when canUndo holds, and it ignores scanning: only working disables
            // it.
            if (state.canUndo) Btn(stringResource(R.string.undo), enabled = !state.working, click = actions.undo)
        }
    }
}
