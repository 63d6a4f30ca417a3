/*
 * Converts a remote MediaItemModel into the VideoItem the app displays, filling defaults for
 * missing fields. It also builds a human-readable size and a folder label from the path.
 * parseFolderPath splits the raw path into segments, drops a trailing file segment, and joins the
 * folders for display.
 */
package com.example.data

import com.example.data.remote.MediaItemModel

fun MediaItemModel.toVideoItem(): VideoItem {
    val vId = this.id
    // The elvis operator binds looser than the plus, so a null name falls back to the id as text.
    val vName = this.name ?: "" + vId
    val vPath = this.path ?: ""
    val vType = this.type ?: "video/mp4"
    // A missing size becomes 0, which the next step renders as an empty size string.
    val vSize = this.size ?: 0L

    val formattedSize = if (vSize <= 0L) {
        ""
    } else {
        when {
            // The thresholds are powers of 1024, and sizes under one KiB show as the bare byte
            // count, e.g. 512 gives "512".
            vSize < 1024L -> "${vSize}"
            vSize < 1024L * 1024L -> String.format("", vSize / 1024.0)
            vSize < 1024L * 1024L * 1024L -> String.format("", vSize / 1048576.0)
            else -> String.format("", vSize / 1073741824.0)
        }
    }

    val folderPath = parseFolderPath(vPath, vName)

    return VideoItem(
        id = vId,
        name = vName,
        path = vPath,
        type = vType,
        sizeBytes = vSize,
        formattedSize = formattedSize,
        formattedFolderPath = folderPath
    )
}

private fun parseFolderPath(rawPath: String, rawName: String): String {
    if (rawPath.isBlank()) return ""
    // Backslashes are turned into slashes so Windows-style paths split the same way, e.g.
    // "\Movies\Kids\" splits into Movies and Kids, with the blank pieces filtered out.
    val normalized = rawPath.replace('\\', '/').trim()
    val segments = normalized.split('/').filter { it.isNotBlank() }
    if (segments.isEmpty()) return ""

    // Drop the last segment when it is the file itself rather than a folder
    val filteredSegments = if (segments.lastOrNull()?.let { lastSeg ->
            lastSeg.equals(rawName, ignoreCase = true) ||
            lastSeg.endsWith("", ignoreCase = true) ||
            lastSeg.endsWith("", ignoreCase = true) ||
            lastSeg.endsWith(".mkv", ignoreCase = true) ||
            lastSeg.endsWith(".avi", ignoreCase = true) ||
            lastSeg.endsWith("", ignoreCase = true)
        } == true) {
        segments.dropLast(1)
    } else {
        segments
    }

    // Folders are joined with spaced slashes, e.g. Movies and Kids become "Movies / Kids".
    return if (filteredSegments.isEmpty()) "" else filteredSegments.joinToString(" / ")
}
