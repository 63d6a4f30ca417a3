package com.example.ui.screens.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.example.data.AdminLoginLog
import com.example.ui.components.SkeuomorphicCard

// Renders one login log entry of the lazy list as a card.
class Tab2LoginLogsItemContent(
    private val items: List<AdminLoginLog>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or the lookup throws IndexOutOfBoundsException.
        val log = items[index]
        // The tag embeds the log id, so logs sharing an id get identical test tags.
        SkeuomorphicCard(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("login_log_item_${log.id}"),
            shape = RoundedCornerShape(16.dp),
            content = loginLogCardContent(log = log)
        )
    }
}
