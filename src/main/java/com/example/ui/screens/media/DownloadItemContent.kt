package com.example.ui.screens.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.data.DownloadTask

/**
 * Renders one row per index; every element of items must be a DownloadTask, or the cast throws.
 */
class DownloadItemContent(
    private val items: List<Any?>,
    private val viewModel: DownloadsViewModel,
    private val taskPendingDelete: MutableState<DownloadTask?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")

        // Dirty bits: whether the scope and the index changed since the last composition
        var dirty = changed
        // The composer is only asked when the caller left both bits clear; 4 means changed, 2
        // means unchanged.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }

        // Skipping is possible only when the masked bits equal 146, e.g. 2 | 16 | 128; a changed
        // index (32) always runs the body.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            val task = items[index] as DownloadTask
            composer.startReplaceGroup(-2006335845)
            sourceInformation(
                composer,
                "CN(task)*380@15573L36,381@15658L37,382@15751L28,378@15456L357:DownloadsScreen.kt#g9nlfw"
            )

            // The three remembered actions occupy fixed slots in this order; reordering or making
            // one conditional would mismatch stored values.
            sourceInformationMarkerStart(composer, -896001081, "CC(remember):DownloadsScreen.kt#9igjgp")
            // Pause and resume actions are rebuilt when the view model instance or the task
            // changes.
            val pauseInvalid = composer.changedInstance(viewModel) or composer.changed(task)
            var onPause = composer.rememberedValue()
            if (pauseInvalid || onPause === Composer.Empty) {
                onPause = PauseDownloadAction(viewModel, task)
                composer.updateRememberedValue(onPause)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -895998360, "CC(remember):DownloadsScreen.kt#9igjgp")
            val resumeInvalid = composer.changedInstance(viewModel) or composer.changed(task)
            var onResume = composer.rememberedValue()
            if (resumeInvalid || onResume === Composer.Empty) {
                onResume = ResumeDownloadAction(viewModel, task)
                composer.updateRememberedValue(onResume)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -895995393, "CC(remember):DownloadsScreen.kt#9igjgp")
            // Depends on the task alone.
            val deleteInvalid = composer.changed(task)
            var onDelete = composer.rememberedValue()
            if (deleteInvalid || onDelete === Composer.Empty) {
                onDelete = DeleteDownloadAction(task, taskPendingDelete)
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)

            @Suppress("UNCHECKED_CAST")
            DownloadTaskItemCard(
                task,
                onPause as () -> Unit,
                onResume as () -> Unit,
                onDelete as () -> Unit,
                null,
                composer,
                0,
                16
            )
            // Must close the group opened above before returning.
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Keeps the previously composed row unchanged.
        composer.skipToGroupEnd()
    }
}
