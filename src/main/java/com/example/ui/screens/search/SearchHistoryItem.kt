package com.example.ui.screens.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * Renders one history row by index; items must be the same list the lazy list was sized from.
 */
private class SearchHistoryItem(
    private val items: List<String>,
    private val onItemClick: (String) -> Unit,
    private val onItemDelete: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val keyword = items[index]
        // Keyed on callback and keyword, so the click object survives recomposition and is rebuilt
        // only when either changes.
        val rowClick = remember(onItemClick, keyword) {
            SearchHistoryItemClick(onItemClick, keyword)
        }
        // Clip comes before clickable so the press ripple follows the rounded corners; padding
        // after it keeps the padded area clickable.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClick = rowClick)
                .padding(start = 8.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)
        ) {
            Icon(
                imageVector = Icons.Default.History,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = textMuted
            )
            Spacer(modifier = Modifier.width(10.dp))
            // Weight takes the leftover width, so a long keyword ellipsizes on one line and the
            // delete button stays visible.
            Text(
                text = keyword,
                color = textPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f)
            )
            val deleteClick = remember(onItemDelete, keyword) {
                SearchHistoryItemDelete(onItemDelete, keyword)
            }
            // The tag embeds the keyword so tests can target one entry; two equal keywords get the
            // same tag.
            IconButton(
                onClick = deleteClick,
                modifier = Modifier
                    .size(32.dp)
                    .testTag("search_history_delete_$keyword")
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = textMuted
                )
            }
        }
    }
}
