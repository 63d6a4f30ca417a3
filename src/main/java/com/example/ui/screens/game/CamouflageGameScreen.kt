/*
 * Shows a black screen with a large tappable image and a daily count, and hides an entry to login
 * or main in the top-left title. Tap, particle and sound state come from GameViewModel as flows.
 * Local Compose state drives the press-scale animation, the sound menu overlay and the PIN dialog.
 * Each tap on the image calls tapWoodenFish, which adds to the particle list. Each
 * FloatingParticleText then animates its particle and calls removeParticle when its fade ends, so
 * the list only holds particles that are still on screen.
 */
package com.example.ui.screens.game

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.R
import com.example.ui.components.SkeuomorphicCapsuleButton
import com.example.ui.components.SkeuomorphicSunkenBox
import com.example.ui.components.SkeuomorphicTextField
import com.example.ui.theme.BevelHighlightStrong
import com.example.ui.theme.CardSurface
import com.example.ui.theme.CardSurfaceElevated
import com.example.ui.theme.GoldDark
import com.example.ui.theme.GoldLight
import com.example.ui.theme.StatusError
import com.example.ui.theme.TextGold
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextSecondary
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Each pair is a sound number and its menu label. The number is compared with
 * viewModel.soundNumber to highlight the current entry and is passed to selectSound when that
 * entry is picked.
 */
private val SoundMenuOptions = listOf(1 to "音效一", 2 to "音效二", 3 to "音效三")

/**
 * 木鱼界面（伪装界面）
 * 隐形入口：点击左上角「小木鱼」标识进入登录界面或主界面
 * 中央木鱼：点击反馈 + 飘散文字颗粒
 */
@Composable
fun CamouflageGameScreen(
    viewModel: GameViewModel,
    onNavigateToLogin: () -> Unit,
    onNavigateToMain: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once per composition, so the tap gesture uses the haptic handler that is current when
    // its pointerInput block starts.
    val hapticFeedback = LocalHapticFeedback.current
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // count shown can lag until the screen is visible again.
    val dailyMerit by viewModel.dailyMerit.collectAsStateWithLifecycle()

    // 飘散颗粒列表
    val particles by viewModel.particles.collectAsStateWithLifecycle()

    // 当前选中的音效编号
    val soundNumber by viewModel.soundNumber.collectAsStateWithLifecycle()

    // Scope tied to this composable, so scale jobs launched from the gesture handler are cancelled
    // when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // 隐形入口 PIN 验证对话框状态
    var showPinDialog by remember { mutableStateOf(false) }
    // Limited to at most four digits by the text field's onValueChange below.
    var pinInput by remember { mutableStateOf("") }
    // Null means no error line is drawn; a non-null value adds a spacer and a red message under
    // the field.
    var pinError by remember { mutableStateOf<String?>(null) }

    // 音效菜单是否展开
    var showSoundPicker by remember { mutableStateOf(false) }

    // 隐形入口：未登录 → 登录界面；已登录未配置应用锁 → 主界面；已配置应用锁 → PIN 验证
    val onEntryClick: () -> Unit = {
        if (viewModel.hasValidAccessToken()) {
            // Reached only with a valid token; with an app lock set, the PIN must pass before
            // onNavigateToMain is called.
            if (viewModel.hasAppLock()) {
                // Input and error are cleared on each open, because dismissing the dialog leaves
                // them as they were.
                pinInput = ""
                pinError = null
                showPinDialog = true
            } else {
                onNavigateToMain()
            }
        } else {
            // Without a valid token, app lock is not checked at all.
            onNavigateToLogin()
        }
    }

    // 木鱼 — 弹跳缩放动画
    val scaleAnimatable = remember { Animatable(1f) }
    var scaleJob by remember { mutableStateOf<Job?>(null) } // 当前弹跳动画任务，新动画启动前取消
    // Written by onSizeChanged on the top bar Row; stays 0 until the first layout pass.
    var topBarHeightPx by remember { mutableIntStateOf(0) }
    // Set true on first measurement and used only as a remember key, so the blocking modifier is
    // rebuilt at that point.
    var topBarMeasured by remember { mutableStateOf(false) }

    // 顶部栏测量完成后，处理落在顶部栏高度范围内的触摸
    val topBarEdgeBlockTouchModifier = remember(topBarMeasured, topBarHeightPx) {
        // While the height is still 0 (before layout) or negative, the plain Modifier is returned
        // and no touches are consumed.
        val blocked = topBarHeightPx
        if (blocked <= 0) {
            Modifier
        } else {
            // Keyed on the pixel height, so the gesture loop restarts with the new limit when the
            // bar height changes.
            Modifier.pointerInput(blocked) {
                awaitPointerEventScope {
                    while (true) {
                        // Every change whose y, in the outer Box's coordinates (below the status
                        // bar), is less than the bar height is consumed. For example, with a 168
                        // px bar, a touch at y = 100 is consumed and one at y = 200 is not.
                        val event = awaitPointerEvent()
                        event.changes.forEach { change ->
                            if (change.position.y < blocked) change.consume()
                        }
                    }
                }
            }
        }
    }

    // Keyed on Unit, so the refresh runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // 刷新功德显示
        viewModel.refreshMeritCount()
    }

    // 取消上一次弹跳动画后缩放到目标值
    fun animateFishScale(target: Float) {
        // Cancelling first means a release that comes before the 100 ms press animation ends
        // starts the return to 1f at once, from the current scale.
        scaleJob?.cancel()
        scaleJob = coroutineScope.launch {
            scaleAnimatable.animateTo(
                targetValue = target,
                animationSpec = tween(durationMillis = 100, easing = LinearEasing)
            )
        }
    }

    // The blocking modifier comes after the status-bar padding, so its y = 0 is the first row
    // below the status bar.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF000000))
            .windowInsetsPadding(WindowInsets.statusBars) // 整个 Box 避开状态栏
            .then(topBarEdgeBlockTouchModifier)
    ) {
        // Holds the top bar, counter, tap target and hint; the sound menu and PIN dialog are
        // siblings of this Column inside the Box so they can overlay it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ===== 顶部栏 — 小木鱼入口按钮 + 音效按钮 =====
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .padding(horizontal = 4.dp)
                    .onSizeChanged {
                        // Height is in pixels, matching the pointer positions compared in the
                        // blocking modifier.
                        topBarHeightPx = it.height
                        topBarMeasured = true
                    },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 隐形入口按钮
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onEntryClick
                        )
                        .padding(horizontal = 4.dp, vertical = 4.dp)
                        .testTag("login_button"),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Badge and title are grouped under a separate test tag; clicks are handled
                    // only by the parent Row.
                    Row(
                        modifier = Modifier
                            .testTag("app_title_container"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 金色圆形徽章
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .shadow(6.dp, CircleShape)
                                .clip(CircleShape)
                                .background(
                                    Brush.linearGradient(
                                        colors = listOf(GoldLight, GoldDark)
                                    )
                                )
                                .border(1.dp, BevelHighlightStrong, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            // The glyph is centred in the 36 dp gradient circle.
                            Text(
                                text = "\uD83D\uDC1F",
                                color = Color(0xFF1E1400),
                                fontSize = 19.sp
                            )
                        }
                        Spacer(Modifier.size(10.dp))
                        Text(
                            text = "小木鱼",
                            color = GoldLight,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.ExtraBold,
                            letterSpacing = 1.sp
                        )
                    }
                }

                // 音效按钮 — 切换音效菜单
                SkeuomorphicCapsuleButton(
                    label = "🎵 音效",
                    onClick = {
                        showSoundPicker = !showSoundPicker
                    },
                    testTag = "sound_button"
                )
            }

            // Fixed gap between the top bar and the counter box.
            Spacer(Modifier.height(24.dp))

            // ===== 今日总功德数 — 凹陷式显示 =====
            SkeuomorphicSunkenBox(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                shape = RoundedCornerShape(20.dp)
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "— 今日总功德 —",
                        color = TextMuted,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 2.sp
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = "$dailyMerit",
                        modifier = Modifier.testTag("daily_merit_count"),
                        color = TextGold,
                        fontSize = 38.sp,
                        fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 2.sp
                    )
                    Text(
                        text = "每日凌晨自动重置",
                        color = TextSecondary.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                    )
                }
            }

            // This spacer and the 1f spacer below share the leftover height 0.6 to 1. For example,
            // 160 dp of free space puts 60 dp above the 280 dp box and 100 dp below it.
            Spacer(Modifier.weight(0.6f))

            // 飘散颗粒的初始 Y 偏移（相对于颗粒层顶部）
            val particleStartOffsetY = 37.dp

            // 280 dp container: the 240 dp tap area is centred in it, and the particle layer fills
            // it from the top.
            Box(
                modifier = Modifier.size(280.dp),
                contentAlignment = Alignment.Center
            ) {
                // 木鱼点击区域 — 触摸反馈 + 飘散颗粒
                Box(
                    modifier = Modifier
                        .size(240.dp)
                        .scale(scaleAnimatable.value)
                        .pointerInput(Unit) {
                            // awaitEachGesture handles one press–release cycle per loop.
                            // requireUnconsumed = false takes the first down even if another
                            // handler already consumed it.
                            awaitEachGesture {
                                // Consuming the down keeps parent handlers from treating it as
                                // their own press.
                                val down = awaitFirstDown(requireUnconsumed = false)
                                down.consume()
                                // 音效 + 震动 + 颗粒 + 按下缩放
                                viewModel.tapWoodenFish()
                                // Two haptic types fire back to back on every press.
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
                                hapticFeedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                // Shrinks to 0.92 while the finger is down; the scale modifier
                                // above reads scaleAnimatable.value, so each frame recomposes this
                                // Box.
                                animateFishScale(0.92f)
                                // Returns null on cancellation, so the ?. skips the consume, but
                                // the next line still restores the scale to 1.
                                waitForUpOrCancellation()?.consume()
                                animateFishScale(1f)
                            }
                        }
                        .testTag("wooden_fish_target"),
                    contentAlignment = Alignment.Center
                ) {
                    // 木鱼图片
                    Image(
                        painter = painterResource(R.drawable.wooden_fish),
                        contentDescription = "木鱼",
                        modifier = Modifier.size(220.dp),
                        contentScale = ContentScale.Fit
                    )
                }

                // ===== 飘散颗粒层 — 顶部居中，颗粒在层内向上飘散 =====
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.TopCenter
                ) {
                    // key(particle.id) keeps each particle's Animatables and effect attached to
                    // its id, so removing an earlier particle does not restart or reuse later
                    // ones.
                    particles.forEach { particle ->
                        key(particle.id) {
                            // The removal callback changes the ViewModel list; the next emission
                            // drops this key and disposes the particle's effect.
                            FloatingParticleText(
                                particle = particle,
                                startOffsetY = particleStartOffsetY,
                                onAnimationEnd = { viewModel.removeParticle(particle.id) }
                            )
                        }
                    }
                }
            }

            // Takes the larger share of the leftover height (1 of 1.6), so the tap area sits above
            // centre.
            Spacer(Modifier.weight(1f))

            // 底部提示
            Text(
                text = "点击木鱼 · 积攒功德 · 心静神安",
                color = TextMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.Normal,
                letterSpacing = 1.sp
            )

            // Fixed bottom gap under the hint text.
            Spacer(Modifier.height(24.dp))
        }

        // ===== 音效菜单 — 底层透明遮罩捕获外部点击关闭，菜单项悬浮在遮罩之上 =====
        if (showSoundPicker) {
            // 全屏透明遮罩 —— 点击遮罩任意位置关闭菜单
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .zIndex(3f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Clicks on the mask only close the menu; they do not reach content under
                        // it because clickable consumes them.
                        showSoundPicker = false
                    }
            )

            // 菜单项 —— 放在遮罩之上，使点击菜单不触发遮罩关闭
            SoundPickerMenu(
                selectedNumber = soundNumber,
                onSelect = { sound ->
                    showSoundPicker = false
                    viewModel.selectSound(sound)
                },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 62.dp, end = 24.dp)
                    .zIndex(4f)
            )
        }

        // ===== 隐形入口 PIN 验证对话框 — 仅已配置应用锁时弹出 =====
        if (showPinDialog) {
            // Clicking outside or pressing back only hides the dialog; it does not navigate.
            AlertDialog(
                onDismissRequest = { showPinDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        if (pinInput.length != 4) {
                            // Length is checked before verifyPin, so verifyPin is only ever called
                            // with exactly four digits.
                            pinError = "请输入 4 位数字密码"
                            return@TextButton
                        }
                        if (viewModel.verifyPin(pinInput)) {
                            // Hidden before navigating, so the dialog is not left open if this
                            // screen stays in the back stack.
                            showPinDialog = false
                            onNavigateToMain()
                        } else {
                            // The input is kept on a wrong PIN; the error clears on the next
                            // accepted edit.
                            pinError = "密码错误，请重新输入"
                        }
                    }) { Text("确认") }
                },
                dismissButton = {
                    TextButton(onClick = { showPinDialog = false }) { Text("取消") }
                },
                title = { Text("应用锁验证", color = TextGold) },
                text = {
                    Column {
                        // Helper text above the field.
                        Text("请输入 4 位数字应用锁密码以进入主界面", color = TextSecondary, fontSize = 13.sp)
                        Spacer(Modifier.height(16.dp))
                        // Edits are all-or-nothing: a value that is too long or has a non-digit is
                        // dropped whole, so pasting "12a" changes nothing. Deleting to an empty
                        // field is accepted, because all() on an empty string is true.
                        SkeuomorphicTextField(
                            value = pinInput,
                            onValueChange = { input ->
                                if (input.length <= 4 && input.all { it.isDigit() }) {
                                    // Every accepted edit also clears the error line.
                                    pinInput = input
                                    pinError = null
                                }
                            },
                            label = "4 位数字密码",
                            placeholder = "••••",
                            testTag = "app_lock_pin_input"
                        )
                        // Spacer and message appear only while an error is set.
                        pinError?.let { error ->
                            Spacer(Modifier.height(6.dp))
                            Text(error, color = StatusError, fontSize = 12.sp)
                        }
                    }
                },
                shape = RoundedCornerShape(20.dp),
                containerColor = CardSurface
            )
        }
    }
}

/**
 * 飘散的"功德 +1"文字颗粒
 *
 * 每个颗粒：
 * - 从初始缩放 0.7 放大
 * - 水平偏移由 offsetX 与 randomX 决定
 * - 垂直向上飘起，同时淡出，淡出结束后回调 onAnimationEnd
 */
@Composable
fun FloatingParticleText(
    particle: MeritParticle,
    startOffsetY: Dp,
    onAnimationEnd: () -> Unit
) {
    // Used to turn the fixed dp distances into pixels for the offset and animations.
    val density = LocalDensity.current
    // Upward travel of each particle. At density 2.0 this is 220 px, so offsetY goes from 0 to
    // -220.
    val riseDpValue = 110.dp
    // Width that randomX scales. At density 2.0 this is 170 px.
    val driftRangeDpValue = 85.dp
    val riseDist = with(density) { riseDpValue.toPx() }
    val driftWidth = with(density) { driftRangeDpValue.toPx() }

    // remember has no key, but the enclosing key(particle.id) gives each particle its own set of
    // three Animatables.
    val offsetY = remember { Animatable(0f) }
    val alpha = remember { Animatable(1f) }
    val scale = remember { Animatable(0.7f) }

    // 并行启动缩放、上升、淡出三个动画
    LaunchedEffect(particle.id) {
        // Spring with damping 0.45 overshoots 1.0 before settling, giving a pop.
        launch {
            scale.animateTo(1.0f, spring(dampingRatio = 0.45f, stiffness = 650f))
        }
        // Rise takes 700 ms with an accelerating curve, so the particle speeds up as it leaves.
        launch {
            offsetY.animateTo(
                targetValue = -riseDist,
                animationSpec = tween(700, easing = FastOutLinearInEasing)
            )
        }
        // The 200 ms delay plus the 500 ms fade also ends at 700 ms, so removal comes when the
        // rise finishes. If the effect is cancelled first, onAnimationEnd is never called.
        launch {
            delay(200)
            alpha.animateTo(
                targetValue = 0f,
                animationSpec = tween(500, easing = LinearEasing)
            )
            // 淡出完成后回调 ViewModel 移除颗粒实体
            onAnimationEnd()
        }
    }

    // The fixed startOffsetY is applied first; the animated offset is then added on top of it.
    Text(
        text = particle.text,
        modifier = Modifier
            .offset(y = startOffsetY)
            .offset {
                // offsetX is used as pixels plus randomX times the drift width. For example,
                // offsetX 10, randomX 0.5 and driftWidth 170 give x = 95 px. The lambda form reads
                // offsetY during placement, so the rise moves the text without recomposition.
                val xDrift = particle.offsetX + particle.randomX * driftWidth
                IntOffset(
                    x = xDrift.roundToInt(),
                    y = offsetY.value.roundToInt()
                )
            }
            .scale(scale.value)
            .alpha(alpha.value),
        color = particle.color,
        fontSize = 22.sp,
        fontWeight = FontWeight.ExtraBold,
        letterSpacing = 1.sp
    )
}

// ===== 音效选择菜单 =====
@Composable
private fun SoundPickerMenu(
    selectedNumber: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // 弹出动画 — 从 0.86 缩放放大并淡入
    val popScale = remember { Animatable(0.86f) }
    // Starts fully transparent so the first frame does not show the menu at full opacity.
    val popAlpha = remember { Animatable(0f) }

    // Keyed on Unit: the pop plays each time the menu enters composition, which happens each time
    // showSoundPicker turns true.
    LaunchedEffect(Unit) {
        // The spring (damping 0.5) can push the scale slightly past 1 before it settles.
        launch {
            popScale.animateTo(
                targetValue = 1f,
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 500f)
            )
        }
        // The fade-in runs alongside the scale and ends after 173 ms.
        launch {
            popAlpha.animateTo(
                targetValue = 1f,
                animationSpec = tween(durationMillis = 173, easing = LinearEasing)
            )
        }
    }

    // Height 120 dp minus 12 dp of vertical padding leaves 108 dp, split into three 36 dp rows by
    // weight.
    Column(
        modifier = modifier
            .graphicsLayer {
                // Reading the values inside graphicsLayer applies them in the draw layer, so the
                // pop animation does not recompose the menu.
                scaleX = popScale.value
                scaleY = popScale.value
                alpha = popAlpha.value
                // The origin at 90% of the width and the top edge makes the scale grow out of the
                // top-right corner, next to the sound button.
                transformOrigin = TransformOrigin(0.9f, 0f)
            }
            .width(68.dp)
            .height(120.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(CardSurfaceElevated)
            .border(1.dp, BevelHighlightStrong, RoundedCornerShape(12.dp))
            .padding(vertical = 6.dp)
            .testTag("sound_menu"),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // 每个音效一个选项行
        SoundMenuOptions.forEach { (number, label) ->
            val isSelected = number == selectedNumber
            // Each option takes an equal share of the height, and its whole row area is the click
            // target.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) { onSelect(number) }
                    .testTag("sound_option_$number"),
                contentAlignment = Alignment.Center
            ) {
                // The selected option uses the gold colour and extra-bold weight; the others use
                // the secondary colour.
                Text(
                    text = label,
                    color = if (isSelected) GoldLight else TextSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.ExtraBold else FontWeight.Normal
                )
            }
        }
    }
}
