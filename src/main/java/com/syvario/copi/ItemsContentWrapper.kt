/*
 * Draws one folder row of a lazy list. The Uri at the given index labels the row through
 * state.organiser, and tapping the remove text passes that same Uri to state.removeFolder.
 */
package com.syvario.copi

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * One row of the folder list: the folder's label and an action that removes it.
 */
internal class ItemsContentWrapper(
    private val items: List<Uri>,
    private val state: OrganiseState
) {
    @Composable
    fun LazyItemScope.FolderRow(index: Int) {
        val item = items[index]
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            val folderLabel = state.organiser.folderLabel(item)
            // Weight 1f gives the label all the width the remove text leaves, cut to one line with
            // an ellipsis.
            Text(folderLabel, modifier = Modifier.weight(1f), color = Paper, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val removeLabel = stringResource(R.string.remove)
            // Padding comes after clickable, so the 8dp margin lies inside the tap area.
            Text(removeLabel, modifier = Modifier.clickable { state.removeFolder(item) }.padding(8.dp), color = Dim)
        }
    }
}
