package com.example.ui.screens.chat

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.ChatMessage
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary

/**
 * 与一位用户的留言：最新的消息在最下方，底部输入发送；长按消息打开操作，删除自己的消息需确认。
 */
@Composable
fun ChatDetailScreen(
    viewModel: ChatDetailViewModel,
    onNavigateBack: () -> Unit
) {
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val messageActionTarget = remember { mutableStateOf<ChatMessage?>(null) }
    var messagePendingDelete by remember { mutableStateOf<ChatMessage?>(null) }
    var input by remember { mutableStateOf("") }

    LaunchedEffect(uiState.value.errorMessage) {
        val message = uiState.value.errorMessage ?: return@LaunchedEffect
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.clearError()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(canvasDark, canvasSurface, canvasDark)))
            .windowInsetsPadding(WindowInsets.statusBars)
            .imePadding()
            .padding(horizontal = 16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(cardSurfaceElevated)
                    .border(1.dp, bevelHighlightStrong, CircleShape)
                    .testTag("chat_detail_back_button")
            ) { BackIcon() }
            Spacer(Modifier.width(16.dp))
            Text(
                uiState.value.title,
                color = textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.testTag("chat_detail_title")
            )
        }

        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (uiState.value.isLoading && uiState.value.messages.isEmpty()) {
                CircularProgressIndicator(color = goldPrimary, modifier = Modifier.align(Alignment.Center))
            }
            // Newest first, laid out from the bottom, so the newest message sits just above the input.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                reverseLayout = true,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(uiState.value.messages) { message ->
                    // The lambda captures this row's message, so a long press always targets the bubble
                    // pressed, even if items changes later.
                    MessageBubbleItem(
                        message = message,
                        onBubbleLongClick = { messageActionTarget.value = message }
                    )
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                placeholder = { InputPlaceholder() },
                maxLines = 4,
                shape = RoundedCornerShape(14.dp),
                modifier = Modifier.weight(1f).testTag("chat_input")
            )
            Spacer(Modifier.width(8.dp))
            IconButton(
                onClick = { viewModel.sendMessage(input) { input = "" } },
                enabled = input.isNotBlank() && !uiState.value.isSending,
                modifier = Modifier.testTag("chat_send_button")
            ) {
                if (uiState.value.isSending) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = goldPrimary, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "发送", tint = goldLight)
                }
            }
        }
    }

    messageActionTarget.value?.let { message ->
        AlertDialog(
            onDismissRequest = { messageActionTarget.value = null },
            title = { MessageActionsTitle() },
            text = {
                TextButton(
                    onClick = {
                        messageActionTarget.value = null
                        // Only own messages get the confirm; for others the view model reports why not.
                        if (message.isSelf) messagePendingDelete = message else viewModel.deleteMessage(message)
                    },
                    modifier = Modifier.testTag("chat_message_delete_action")
                ) { Text("删除消息", color = statusError) }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { messageActionTarget.value = null }) { CancelButtonLabel() } },
            containerColor = cardSurfaceElevated
        )
    }

    messagePendingDelete?.let { message ->
        AlertDialog(
            onDismissRequest = { messagePendingDelete = null },
            title = { DeleteConfirmRow() },
            text = { DeleteConfirmMessage() },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.deleteMessage(message) { messagePendingDelete = null } },
                    modifier = Modifier.testTag("chat_message_delete_confirm")
                ) { DeleteButtonLabel() }
            },
            dismissButton = { TextButton(onClick = { messagePendingDelete = null }) { DismissButtonLabel() } },
            containerColor = cardSurfaceElevated
        )
    }
}

/** 一条消息气泡：自己的靠右金色，对方的靠左木色；长按交给 [onBubbleLongClick]。 */
@Composable
fun MessageBubbleItem(message: ChatMessage, onBubbleLongClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isSelf) Arrangement.End else Arrangement.Start
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 280.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(if (message.isSelf) goldPrimary else cardSurfaceElevated)
                .combinedClickable(onClick = {}, onLongClick = onBubbleLongClick)
                .padding(horizontal = 12.dp, vertical = 8.dp)
                .testTag("chat_message_${message.id}"),
            horizontalAlignment = if (message.isSelf) Alignment.End else Alignment.Start
        ) {
            Text(message.content, color = if (message.isSelf) Color(0xFF1E1400) else textPrimary, fontSize = 15.sp)
            Text(
                message.createdAt.replace('T', ' ').take(16),
                color = if (message.isSelf) Color(0xFF5A4315) else textMuted,
                fontSize = 11.sp
            )
        }
    }
}
