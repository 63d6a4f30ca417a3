package com.example.ui.screens.media.viewers

/**
 * Flow collector that loads the next text chunk each time the upstream flow emits true, passing
 * its captured reader state unchanged to loadNextChunk.
 */
class LoadNextChunkCollector(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val isLoadingMore: androidx.compose.runtime.MutableState<Boolean>,
    private val hasMore: androidx.compose.runtime.MutableState<Boolean>,
    private val context: android.content.Context,
    private val mediaRepository: com.example.data.MediaRepository,
    private val textItem: com.example.data.MediaFileItem,
    private val loadedBytes: androidx.compose.runtime.MutableState<ByteArray>,
    private val totalSize: androidx.compose.runtime.MutableLongState,
    private val charsetIndex: androidx.compose.runtime.MutableState<Int>,
    private val content: androidx.compose.runtime.MutableState<String>
) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False is ignored. This collector does not check isLoading or hasMore itself, so every
        // true value triggers a call.
        if (value) {
            loadNextChunk(
                scope,
                isLoading,
                isLoadingMore,
                hasMore,
                context,
                mediaRepository,
                textItem,
                loadedBytes,
                totalSize,
                charsetIndex,
                content
            )
        }
    }
}
