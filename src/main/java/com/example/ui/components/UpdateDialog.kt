/*
 * Presents the in-app update flow as a dialog driven entirely by UpdateManager: the composable
 * reads the current state, picks a title and a body for it, and each button calls back into
 * UpdateManager, which then publishes the next state. Idle draws nothing, so the dialog is on
 * screen exactly while the state is anything else; no button closes it directly. The effects for
 * toasts and resume are set up before the Idle check, so they run whether or not a dialog is
 * showing. The static bodies for the checking, verifying, ready-to-install and permission states
 * are kept as ColumnScope lambda values below and invoked inside the card's Column.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.example.data.update.UpdateManager
import com.example.data.update.UpdateUiState
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * 在线升级弹窗：按 [UpdateManager.uiState] 显示检查中、无更新、发现新版本、移动网络确认、下载中、
 * 校验中、待安装与缺少安装权限；[UpdateManager.events] 以 Toast 提示；回到前台时交给
 * [UpdateManager.onHostResumed] 继续授权后的安装。
 */
@Composable
fun UpdateDialog() {
    val context = LocalContext.current
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED; state
    // changes made in the background appear once the host is visible again.
    val state by UpdateManager.uiState.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    /**
     * Each emitted string shows as its own short toast, in arrival order.
     */
    LaunchedEffect(Unit) {
        // With Unit as key, the effect starts once and is not relaunched on recomposition, so the
        // context captured at start is the one used for every toast.
        UpdateManager.events.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    // Keyed on lifecycleOwner: a new owner disposes the old observer and registers a fresh one.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) UpdateManager.onHostResumed()
        }
        // A newly added observer receives the events up to the owner's current state, so
        // onHostResumed runs at once if the host is already resumed.
        lifecycleOwner.lifecycle.addObserver(observer)
        /**
         * Detaches the observer when the effect is disposed, so the owner stops calling it.
         */
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Copying the delegated state into a local val lets the when branches smart-cast s to each
    // state subtype.
    val s = state
    val title = when (s) {
        // The return skips only the Dialog; both effects above are already in the composition, so
        // toasts and resume handling continue while Idle.
        UpdateUiState.Idle -> return
        UpdateUiState.Checking -> "检查更新"
        is UpdateUiState.NoUpdate -> "已是最新版本"
        is UpdateUiState.Available -> "发现新版本 v" + s.info.versionName
        is UpdateUiState.MobileConfirm -> "正在使用移动网络"
        is UpdateUiState.Downloading -> "正在下载 v" + s.info.versionName
        is UpdateUiState.Verifying -> "正在校验"
        is UpdateUiState.ReadyToInstall -> "安装新版本 v" + s.info.versionName
        is UpdateUiState.NeedInstallPermission -> "需要安装权限"
    }
    // A forced update can only be left by updating; every other state closes with dismiss().
    val forced = s is UpdateUiState.Available && s.force
    // Outside taps never close the dialog, and back press is off when forced; the forced check
    // inside onDismissRequest guards any other dismiss request as well.
    Dialog(
        onDismissRequest = { if (!forced) UpdateManager.dismiss() },
        properties = DialogProperties(dismissOnBackPress = !forced, dismissOnClickOutside = false)
    ) {
        SkeuomorphicCard(modifier = Modifier.testTag("update_dialog")) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text(title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("update_dialog_title"))
                Spacer(Modifier.height(14.dp))
                // Idle cannot reach this point because of the early return; its branch keeps the
                // when exhaustive.
                when (s) {
                    UpdateUiState.Idle -> Unit
                    UpdateUiState.Checking -> fetchingVersionContent()
                    is UpdateUiState.NoUpdate -> {
                        Text("当前版本 v" + s.localVersionName, color = textSecondary, fontSize = 13.sp)
                        Spacer(Modifier.height(18.dp))
                        SkeuomorphicButton(text = "知道了", onClick = { UpdateManager.dismiss() },
                            modifier = Modifier.fillMaxWidth(), testTag = "btn_update_ok")
                    }
                    is UpdateUiState.Available -> {
                        Text("安装包大小 " + s.info.getSizeText(), color = textMuted, fontSize = 12.sp)
                        // Blank notes skip both the spacer and the text; long notes are capped at
                        // 240.dp and scroll inside that height, so the buttons below stay in view.
                        if (s.info.releaseNotes.isNotBlank()) {
                            Spacer(Modifier.height(8.dp))
                            Text(
                                s.info.releaseNotes,
                                color = textSecondary,
                                fontSize = 13.sp,
                                lineHeight = 20.sp,
                                modifier = Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())
                            )
                        }
                        Spacer(Modifier.height(18.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // In a forced update the later button is omitted, so 立即更新 is the row's
                            // only weighted child and takes the full width.
                            if (!s.force) {
                                // Unlike the plain dismiss() used elsewhere, this passes the
                                // offered info to UpdateManager.
                                SkeuomorphicButton(text = "以后再说", onClick = { UpdateManager.dismissAndIgnore(s.info) },
                                    primary = false, modifier = Modifier.weight(1f), testTag = "btn_update_later")
                            }
                            SkeuomorphicButton(text = "立即更新", onClick = { UpdateManager.proceedDownload(s.info) },
                                modifier = Modifier.weight(1f), testTag = "btn_update_now")
                        }
                    }
                    is UpdateUiState.MobileConfirm -> {
                        Text("当前不是 WiFi 网络，下载更新将消耗约 " + s.info.getSizeText() + " 流量，是否继续？",
                            color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp)
                        Spacer(Modifier.height(18.dp))
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            SkeuomorphicButton(text = "取消", onClick = { UpdateManager.cancelMobileDownload() },
                                primary = false, modifier = Modifier.weight(1f), testTag = "btn_mobile_cancel")
                            SkeuomorphicButton(text = "继续下载", onClick = { UpdateManager.confirmMobileDownload() },
                                modifier = Modifier.weight(1f), testTag = "btn_mobile_confirm")
                        }
                    }
                    is UpdateUiState.Downloading -> {
                        // progress is in percent and dividing by 100f maps it to the 0..1 range
                        // the bar expects; for example, 37 becomes 0.37f.
                        LinearProgressIndicator(
                            progress = { s.progress / 100f },
                            modifier = Modifier.fillMaxWidth(),
                            color = goldPrimary
                        )
                        Spacer(Modifier.height(8.dp))
                        Text("${s.progress}%", color = textSecondary, fontSize = 13.sp)
                        Spacer(Modifier.height(18.dp))
                        // This calls hideForBackgroundDownload rather than dismiss(), so
                        // UpdateManager alone decides what happens to the download.
                        SkeuomorphicButton(text = "后台下载", onClick = { UpdateManager.hideForBackgroundDownload() },
                            primary = false, modifier = Modifier.fillMaxWidth(), testTag = "btn_download_background")
                    }
                    is UpdateUiState.Verifying -> verifyingDownloadContent()
                    is UpdateUiState.ReadyToInstall -> readyToInstallContent()
                    is UpdateUiState.NeedInstallPermission -> needInstallPermissionContent()
                }
            }
        }
    }
}

/**
 * Uses the same spinner size, color and stroke as the verifying row, so both waiting states look
 * alike.
 */
internal val fetchingVersionContent: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = goldPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(12.dp))
        Text("正在获取最新版本信息，请稍候", color = textSecondary, fontSize = 13.sp)
    }
}

/**
 * A spinner row plus a note. This content has no buttons, so the user cannot act while
 * verification runs.
 */
internal val verifyingDownloadContent: @Composable ColumnScope.() -> Unit = {
    Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = goldPrimary,
            strokeWidth = 2.dp
        )
        Spacer(Modifier.width(12.dp))
        Text("下载完成，正在校验文件完整性…", color = textSecondary, fontSize = 13.sp)
    }
    Spacer(Modifier.height(10.dp))
    Text(
        "校验通过后将自动弹出系统安装界面。",
        color = textMuted,
        fontSize = 12.sp,
        lineHeight = 18.sp
    )
}

/**
 * Top alignment keeps the two buttons level at their top edge if one wraps to a taller height.
 */
internal val readyToInstallContent: @Composable ColumnScope.() -> Unit = {
    Text(
        "更新包已下载完成，是否立即安装？",
        color = textSecondary,
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
    Spacer(Modifier.height(18.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // weight(1f) on both buttons splits the row width evenly after the 12.dp gap. Weight is
        // only available inside the Row's scope.
        SkeuomorphicButton(
            text = "稍后",
            onClick = { UpdateManager.dismiss() },
            primary = false,
            modifier = Modifier.weight(1f),
            testTag = "btn_install_later"
        )
        // Neither button closes the dialog itself; it stays on screen until UpdateManager's state
        // turns Idle.
        SkeuomorphicButton(
            text = "立即安装",
            onClick = { UpdateManager.installNow() },
            primary = true,
            modifier = Modifier.weight(1f),
            testTag = "btn_install_now"
        )
    }
}

/**
 * Pairs with the ON_RESUME observer in UpdateDialog: the text asks the user to come back from
 * settings, and returning resumes the host, which calls onHostResumed.
 */
internal val needInstallPermissionContent: @Composable ColumnScope.() -> Unit = {
    Text(
        "需要授权「安装应用」权限才能完成更新。请在系统设置中允许「小木鱼」安装应用，返回后即可继续安装。",
        color = textSecondary,
        fontSize = 13.sp,
        lineHeight = 20.sp
    )
    Spacer(Modifier.height(18.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Same label and dismiss action as the install prompt, but with its own test tag so tests
        // can tell which dialog state is on screen.
        SkeuomorphicButton(
            text = "稍后",
            onClick = { UpdateManager.dismiss() },
            primary = false,
            modifier = Modifier.weight(1f),
            testTag = "btn_permission_later"
        )
        // Opens the system setting for installing apps. The text above asks the user to come back
        // afterwards.
        SkeuomorphicButton(
            text = "去授权",
            onClick = { UpdateManager.openInstallPermissionSettings() },
            primary = true,
            modifier = Modifier.weight(1f),
            testTag = "btn_permission_settings"
        )
    }
}
