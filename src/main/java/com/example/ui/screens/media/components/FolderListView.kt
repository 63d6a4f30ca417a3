/*
 * Draws the current folder's subfolders as one horizontally scrolling row of rounded chips. A tap
 * passes the FolderItem to onFolderClick, and the caller decides what to open. Each chip shows the
 * folder name on one ellipsized line, followed by its count when one is present.
 */
package com.example.ui.screens.media.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.FolderItem
import com.example.ui.theme.bevelShadowDark
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * 当前目录的子文件夹，横向一行，点一个进入；没有子文件夹时不占位置。
 */
@Composable
fun FolderListView(
    folders: List<FolderItem>,
    onFolderClick: (FolderItem) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list returns before LazyRow is emitted, so the row and its padding take no space at
    // all.
    if (folders.isEmpty()) return
    LazyRow(
        modifier = modifier.testTag("media_folder_list"),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by path, so paths must be unique within folders; LazyRow throws on a
        // duplicate key. The chip's modifiers clip before background and clickable so the ripple
        // stays inside the rounded shape, and padding comes after clickable so the whole chip is
        // tappable.
        items(folders, key = { it.path }) { folder ->
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(cardSurfaceElevated)
                    .border(0.8.dp, bevelShadowDark, RoundedCornerShape(10.dp))
                    .clickable { onFolderClick(folder) }
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .testTag("media_folder_${folder.path}"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.Folder, contentDescription = null, modifier = Modifier.size(18.dp), tint = goldPrimary)
                Spacer(Modifier.width(6.dp))
                Text(folder.name, color = textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null count drops both the spacer and the number, while a count of zero still
                // shows "0".
                folder.count?.let {
                    Spacer(Modifier.width(6.dp))
                    Text("$it", color = textMuted, fontSize = 11.sp)
                }
            }
        }
    }
}
