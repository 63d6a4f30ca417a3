/*
 * Renders the administrator's account list: a top bar with back, create and refresh buttons, a
 * search field, and a body chosen from the view model's UserListUiState. On success the users are
 * filtered by the query and then ordered by a screen-level id list. That list is seeded once from
 * loadUserCardOrder, grown and trimmed as users come and go, and rearranged by long-press drags.
 * It is written back through saveUserCardOrder when a drag ends. Drag events flow from UserCard's
 * gesture detector into callbacks that share one offset, swap ids when the lifted card's centre
 * crosses a neighbour's middle, and drive an auto-scroll coroutine near the viewport edges. Three
 * dialogs for the wallet password, the remark and new users are opened by setting screen state and
 * closed by clearing it, and the list refreshes each time the lifecycle owner resumes.
 */
package com.example.ui.screens.admin

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.AdminUser
import com.example.data.displayName
import com.example.data.getDisplayName
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardMedium
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textHint
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Holds all UI state for drag ordering and the dialogs itself, while the user list, search query,
 * refresh flag and create flag come from the view model as flows; every write to data goes back
 * through view model calls.
 */
@Composable
fun AccountManagementScreen(
    viewModel: UserManagementViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToDetail: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Collected with the lifecycle, so the flows are read only while the screen is at least
    // started; uiState picks which body branch is drawn.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept as State objects rather than delegated values, so RefreshIconContent and
    // ClearSearchIcon read .value themselves and only those small composables recompose when the
    // flag or the text changes.
    val isRefreshingState = viewModel.isRefreshing.collectAsStateWithLifecycle()
    val searchQueryState = viewModel.searchQuery.collectAsStateWithLifecycle()
    val searchQuery by searchQueryState
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Keyed on the lifecycle owner: if the owner changes, the old observer is removed through the
    // returned onDispose before a new one is added, so two refresh observers are never registered
    // at once.
    DisposableEffect(lifecycleOwner) {
        observeRefresh(lifecycleOwner, viewModel, this)
    }

    // 当前弹窗选中的用户
    var selectedUserForDialog by remember { mutableStateOf<AdminUser?>(null) }
    // Reset to empty each time a card opens the wallet-password dialog, so text typed for one user
    // never carries over to the next.
    var passwordText by remember { mutableStateOf("") }
    var showPasswordDialog by remember { mutableStateOf(false) }

    // 备注编辑弹窗状态：remarkEditUser 非空即显示弹窗
    val remarkEditUser = remember { mutableStateOf<AdminUser?>(null) }
    // Seeded from the user's current remark, or empty when it is null, when the dialog opens;
    // passed on as a MutableState so RemarkDialogContent writes back into it.
    val remark = remember { mutableStateOf("") }
    // True from pressing confirm until the view model's callback runs; while true both dialog
    // buttons are disabled and a tap outside is ignored.
    val remarkSaving = remember { mutableStateOf(false) }

    // 拖拽排序相关状态
    val listState = rememberLazyListState()
    // The custom card order as user ids. It is empty until the first Success effect runs, and it
    // holds every user id, not only the filtered ones, so a search does not drop positions.
    val orderedIds = remember { mutableStateListOf<String>() }
    // Id of the lifted card, or null when no drag is running; it keys the auto-scroll effect and
    // picks which card gets the lifted styling.
    var draggingId by remember { mutableStateOf<String?>(null) }
    // The lifted card's drawn offset in pixels from its laid-out slot; it grows with finger
    // movement and with auto-scroll, and is corrected after every swap so the card does not jump.
    var dragDeltaY by remember { mutableFloatStateOf(0f) }
    // -1 scrolls toward the top, 1 toward the bottom, 0 stops; onDrag sets it from where the card
    // sits against the viewport edges, and onDragEnd sets it back to 0.
    var autoScrollDir by remember { mutableIntStateOf(0) }
    // Guards the one-time read of the saved order; being remembered, it stays true across list
    // refreshes and starts false again only when the screen re-enters composition.
    var orderInitialized by remember { mutableStateOf(false) }

    // Restarted whenever the dragged id or the direction changes; the restart cancels the previous
    // loop, so at most one scrolling loop runs, and a null id or 0 direction ends scrolling.
    LaunchedEffect(draggingId, autoScrollDir) {
        if (draggingId == null || autoScrollDir == 0) return@LaunchedEffect
        // isActive turns false once the effect is cancelled by a key change or by the screen
        // leaving composition, which ends the loop.
        while (isActive) {
            // 14px every 16ms is about 875px per second, in the direction autoScrollDir gives. The
            // lifted card is moved by what the list scrolled, so it stays under the finger.
            dragDeltaY += listState.scrollBy(autoScrollDir * 14f)
            // The 16ms wait paces steps to about one per frame; scrollBy returns the pixels
            // actually consumed, which drop below 14 and then to 0 at the list's ends, so the drag
            // offset never runs ahead of the list.
            delay(16L)
        }
    }

    // 新建用户弹窗状态
    var showCreateDialog by remember { mutableStateOf(false) }
    // Create-in-progress flag from the view model; the dialog shows a busy label and disables its
    // buttons while it is true, and the screen ignores dismissal.
    val isCreating by viewModel.isCreating.collectAsStateWithLifecycle()

    // The gradient fills the whole screen and the status bar inset is padded, so the top bar
    // starts below the system bar; the dialogs are declared after this Box and are not part of its
    // layout.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(canvasDark, canvasSurface, canvasDark)
                )
            )
            .windowInsetsPadding(WindowInsets.statusBars)
            .testTag("account_management_screen")
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部导航栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back, create and refresh share the same 44dp circular bevelled style; only the
                // icon, its tint and the action differ.
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(cardSurfaceElevated)
                        .border(1.dp, bevelHighlightStrong, CircleShape)
                        .testTag("account_management_back_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = textPrimary
                    )
                }

                Spacer(modifier = Modifier.width(16.dp))

                // weight(1f) lets the title take all free width, which pushes the create and
                // refresh buttons to the row's end.
                Text(
                    text = "账户管理",
                    color = textPrimary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )

                // 新建用户按钮
                IconButton(
                    onClick = { showCreateDialog = true },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(cardSurfaceElevated)
                        .border(1.dp, bevelHighlightStrong, CircleShape)
                        .testTag("account_management_add_user_button")
                ) {
                    Icon(
                        imageVector = Icons.Default.PersonAdd,
                        contentDescription = "新建用户",
                        tint = goldPrimary
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                // The icon inside swaps to a spinner while the isRefreshing flow is true; the same
                // refreshUsers call is used by the error state's retry button and by every resume.
                IconButton(
                    onClick = { viewModel.refreshUsers() },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(cardSurfaceElevated)
                        .border(1.dp, bevelHighlightStrong, CircleShape)
                        .testTag("account_management_refresh_button")
                ) {
                    // The State itself is passed rather than its value, so flipping the flag
                    // recomposes only RefreshIconContent and not the whole top bar.
                    RefreshIconContent(isRefreshingState)
                }
            }

            // 搜索框
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.updateSearchQuery(it) },
                placeholder = {
                    Text(
                        text = "按用户名或备注名搜索...",
                        color = textMuted,
                        fontSize = 14.sp,
                    )
                },
                leadingIcon = {
                    Icon(
                        imageVector = Icons.Default.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = textMuted,
                    )
                },
                trailingIcon = { ClearSearchIcon(viewModel, searchQueryState) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 6.dp)
                    .testTag("account_search_bar"),
                singleLine = true,
                shape = RoundedCornerShape(14.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = cardSurfaceElevated.copy(alpha = 0.5f),
                    unfocusedContainerColor = cardSurfaceElevated.copy(alpha = 0.5f),
                    focusedBorderColor = goldPrimary,
                    unfocusedBorderColor = cardSurfaceElevated
                )
            )

            Spacer(modifier = Modifier.height(8.dp))

            // weight(1f) gives the body whatever height the top bar and the search field leave, so
            // the list scrolls inside that area.
            Box(modifier = Modifier.fillMaxSize().weight(1f)) {
                // Binding uiState to a local val lets each branch smart-cast it and read that
                // state's own fields, such as state.message and state.users.
                when (val state = uiState) {
                    is UserListUiState.Loading -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("account_management_loading"),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(48.dp),
                                color = goldPrimary
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            Text(
                                text = "正在加载用户列表...",
                                color = textSecondary,
                                fontSize = 14.sp
                            )
                        }
                    }

                    is UserListUiState.Error -> {
                        // Shows the text carried by the Error state with a retry button that calls
                        // refreshUsers again.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(24.dp)
                                .testTag("account_management_error"),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = state.message,
                                color = statusError,
                                fontSize = 15.sp
                            )
                            Spacer(modifier = Modifier.height(16.dp))
                            SkeuomorphicButton(
                                text = "重新加载",
                                onClick = { viewModel.refreshUsers() },
                                modifier = Modifier.testTag("account_retry_button")
                            )
                        }
                    }

                    is UserListUiState.Empty -> {
                        // Empty is its own state from the view model; a Success whose search
                        // matches nothing is a different case with its own message further down.
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .testTag("account_management_empty"),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center
                        ) {
                            Text(
                                text = "暂无用户数据",
                                color = textMuted,
                                fontSize = 15.sp
                            )
                        }
                    }

                    is UserListUiState.Success -> {
                        // Filtering runs on each recomposition of this branch, starting from the
                        // full user list; the custom order is applied afterwards and never affects
                        // which users match.
                        var filteredUsers = state.users
                        // A blank query, empty or only spaces, skips filtering, so every user
                        // shows.
                        if (searchQuery.isNotBlank()) {
                            // The query is trimmed and lower-cased once; each user's fields are
                            // lower-cased for the comparison, so matching ignores case.
                            val query = searchQuery.trim().lowercase()
                            // A user matches if the query occurs in the username, in the remark
                            // when it is non-null, or in the display name. Example: query " Bo "
                            // becomes "bo" and matches username "Bob01" even without a remark.
                            filteredUsers = filteredUsers.filter { user ->
                                user.username.lowercase().contains(query) ||
                                (user.remark?.lowercase()?.contains(query) == true) ||
                                getDisplayName(user).lowercase().contains(query)
                            }
                        }

                        // With no match neither the list nor the ordering effect is composed;
                        // orderedIds keeps its content because it lives at screen level, and the
                        // effect runs again once users match.
                        if (filteredUsers.isEmpty()) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "未匹配到相关用户",
                                    color = textMuted,
                                    fontSize = 15.sp
                                )
                            }
                        } else {
                            // 初始化或更新自定义排序列表
                            val currentIds = state.users.map { it.id }
                            // Keyed on the full id list, not the filtered one, so it reruns when
                            // users are added, removed or come back in a new order, and again when
                            // this branch re-enters composition after an empty search.
                            LaunchedEffect(currentIds) {
                                // Only the first run reads the saved order from loadUserCardOrder
                                // inside this coroutine; later runs merge changes into the order
                                // already on screen.
                                if (!orderInitialized) {
                                    orderInitialized = true
                                    // 首次进入，优先读取已保存的排序
                                    val saved = viewModel.loadUserCardOrder()
                                    // Maps each saved id to its position, e.g. saved [b, a] gives
                                    // {b=0, a=1}.
                                    val savedIndex = saved.withIndex().associate { (index, id) -> id to index }
                                    // With nothing saved, orderedIds stays empty here and the loop
                                    // below fills it in server order.
                                    if (savedIndex.isNotEmpty()) {
                                        // Ids missing from the saved order sort to the end through
                                        // Int.MAX_VALUE, and sortedBy is stable, so they keep
                                        // server order. Example: current [a, b, c] with saved [c,
                                        // a] gives [c, a, b].
                                        orderedIds.addAll(currentIds.sortedBy { savedIndex[it] ?: Int.MAX_VALUE })
                                    }
                                }
                                // 处理用户增删：保留现有顺序，追加新用户，剔除已删除用户
                                orderedIds.retainAll(currentIds.toSet())
                                // Appends each id not yet present in server order, so new users
                                // land at the bottom; after retainAll has removed ids no longer in
                                // the list, orderedIds holds exactly the current ids.
                                for (id in currentIds) {
                                    if (!orderedIds.contains(id)) {
                                        orderedIds.add(id)
                                    }
                                }
                            }

                            // 按照自定义排序列表应用排序
                            val displayedUsers = if (orderedIds.isNotEmpty()) {
                                // Built once per recomposition so sorting costs one map lookup per
                                // user; filtered users keep the custom order among themselves.
                                val idIndex = orderedIds.withIndex().associate { (i, id) -> id to i }
                                // A user whose id is not yet in orderedIds, because the effect has
                                // not run for it, sorts to the end.
                                filteredUsers.sortedBy { idIndex[it.id] ?: Int.MAX_VALUE }
                            } else {
                                // Until the first effect run fills orderedIds, users are shown in
                                // the order the state gives.
                                filteredUsers
                            }

                            // Uses the screen-level listState, which the auto-scroll loop scrolls
                            // and the drag callbacks read for layout and scroll position.
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .testTag("account_management_list"),
                                state = listState,
                                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                /**
                                 * Row content of the account list: a user card that can be dragged to reorder,
                                 * opened for details, or edited for its remark.
                                 */
                                /**
                                 * Keys must be unique within the list, and a duplicate id makes the lazy list throw; the index is
                                 * ignored so items keep their state when the list reorders.
                                 */
                                // Stable keys keep each card's identity across reorders, so
                                // animateItem can animate moves and the drag stays on the same
                                // user. The swap logic reads these keys back.
                                itemsIndexed(displayedUsers, key = { _, u -> u.id }) { index, user ->
                                    val isDragging = draggingId == user.id

                                    // Each card's callbacks capture this row's index and user;
                                    // UserCard wraps them in rememberUpdatedState, so a drag in
                                    // progress calls the callbacks built for the row the card
                                    // occupies now.
                                    UserCard(
                                        user = user,
                                        modifier = Modifier
                                            // The lifted card follows the finger, not a move animation.
                                            .then(if (isDragging) Modifier else Modifier.animateItem())
                                            .zIndex(if (isDragging) 100f else 0f)
                                            // 拖动卡片：拉起感（translationY + 轻微 scale + elevation）
                                            .graphicsLayer {
                                                // The layer block reads dragDeltaY when the layer is
                                                // drawn, so finger movement updates only the lifted
                                                // card's layer; resting cards get no shadow and draw
                                                // flat.
                                                if (isDragging) {
                                                    translationY = dragDeltaY
                                                    this.scaleX = 1.03f
                                                    this.scaleY = 1.03f
                                                    // The 24dp shadow is converted to pixels inside the
                                                    // layer scope, which supplies the density.
                                                    this.shadowElevation = 24.dp.toPx()
                                                } else {
                                                    shadowElevation = 0f
                                                }
                                            },
                                        onDelete = { userId ->
                                            viewModel.deleteUser(userId)
                                        },
                                        onEditWalletPassword = {
                                            selectedUserForDialog = user
                                            passwordText = ""
                                        },
                                        onEditRemark = {
                                            remarkEditUser.value = user
                                            remark.value = user.remark.orEmpty()
                                        },
                                        onClick = {
                                            onNavigateToDetail(user.id)
                                        },
                                        // 拖拽排序相关回调
                                        isDragging = isDragging,
                                        onDragStart = {
                                            draggingId = user.id
                                            dragDeltaY = 0f
                                        },
                                        onDrag = { yDelta ->
                                            dragDeltaY += yDelta
                                            
                                            // 自动滚动判断
                                            val layoutInfo = listState.layoutInfo
                                            val threshold = 120f
                                            
                                            val item = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
                                            val scrollDir = if (item != null) {
                                                // itemTop is where the lifted card is drawn: its
                                                // laid-out offset plus the drag offset, in the same
                                                // pixel space as the viewport bounds.
                                                val itemTop = item.offset + dragDeltaY
                                                val itemBottom = itemTop + item.size
                                                
                                                // Scroll up when the drawn top is within 120px of
                                                // the viewport start and there is content above;
                                                // scroll down likewise at the bottom. Example:
                                                // viewportStartOffset 0, item.offset 300, dragDeltaY
                                                // -200 gives itemTop 100 < 120, so the direction is
                                                // -1 if the list can scroll back.
                                                if (itemTop < layoutInfo.viewportStartOffset + threshold && listState.canScrollBackward) {
                                                    -1
                                                } else if (itemBottom > layoutInfo.viewportEndOffset - threshold && listState.canScrollForward) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            } else {
                                                // If the dragged row is not among the visible items,
                                                // the direction falls to 0 and scrolling stops.
                                                0
                                            }
                                            autoScrollDir = scrollDir

                                            // 换位逻辑
                                            for (targetItem in layoutInfo.visibleItemsInfo) {
                                                // index is the row this card held when the callback
                                                // was built; the row itself is skipped as a target.
                                                if (targetItem.index == index) continue
                                                // Keys are the user ids set by itemsIndexed, so the
                                                // cast recovers the target's id; a key of another
                                                // type is skipped.
                                                val targetId = (targetItem.key as? String) ?: continue
                                                
                                                // Looked up in the same layout snapshot as the
                                                // target; if the dragged row is not visible, no swap
                                                // is tried against this target.
                                                val currentDraggedItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: continue
                                                
                                                val draggedItemTop = currentDraggedItem.offset + dragDeltaY
                                                val draggedItemHeight = currentDraggedItem.size.toFloat() // 获取真实高度
                                                val draggedItemBottom = draggedItemTop + draggedItemHeight
                                                // draggedCenter is the midpoint of the card where it
                                                // is drawn now, not where it is laid out.
                                                val draggedCenter = (draggedItemTop + draggedItemBottom) / 2f
                                                
                                                val targetItemTop = targetItem.offset.toFloat()
                                                val targetItemBottom = targetItemTop + targetItem.size.toFloat()
                                                val targetCenter = (targetItemTop + targetItemBottom) / 2f
                                                
                                                // A swap is considered only while the lifted card's
                                                // centre lies within the target's top and bottom.
                                                if (draggedCenter in targetItemTop..targetItemBottom) {
                                                    // Positions are looked up in orderedIds, the full
                                                    // order, which can differ from the visible row
                                                    // indices while a search hides some users.
                                                    val currentIndex = orderedIds.indexOf(user.id)
                                                    val targetIndex = orderedIds.indexOf(targetId)
                                                    if (currentIndex != -1 && targetIndex != -1) {
                                                        // The direction comes from the two positions in the
                                                        // order, not from which way the finger moved last.
                                                        val movingDown = targetIndex > currentIndex
                                                        
                                                        // The centre must pass the target's middle in the
                                                        // direction of travel, so two cards do not swap back
                                                        // and forth on small moves. Example: target spans
                                                        // 200..300 with centre 250; moving down, a
                                                        // draggedCenter of 260 swaps and 240 does not.
                                                        val isCrossed = if (movingDown) {
                                                            draggedCenter > targetCenter
                                                        } else {
                                                            draggedCenter < targetCenter
                                                        }
                                                        
                                                        if (isCrossed) {
                                                            // Read before the move. When the dragged card or the
                                                            // target is the first visible item, the list is told
                                                            // to keep this index and offset; else it would follow
                                                            // that item's key and shift every card by a slot.
                                                            val hiddenByScroll = listState.firstVisibleItemScrollOffset
                                                            
                                                            // 先更新数据，再补偿位移：current.offset 是旧 offset，target.offset 是新 offset
                                                            orderedIds.removeAt(currentIndex)
                                                            // Removing first and inserting at the target's old
                                                            // index puts the card after the target when moving
                                                            // down and before it when moving up: [a, b, c]
                                                            // dragging a onto b gives [b, a, c], and c onto b
                                                            // gives [a, c, b].
                                                            orderedIds.add(targetIndex, user.id)
                                                            // The card's new slot is the target's old offset, so
                                                            // the drag offset is shifted by the difference to
                                                            // keep it drawn in place. Example: dragged offset
                                                            // 100, target 220, dragDeltaY 130 becomes 10, and
                                                            // 220 + 10 = 230 = 100 + 130.
                                                            dragDeltaY += (currentDraggedItem.offset - targetItem.offset)
                                                            
                                                            // requestScrollToItem takes effect on the next
                                                            // layout without animation, which pins the first
                                                            // visible row at the index and pixel offset read
                                                            // before the move.
                                                            if (index == listState.firstVisibleItemIndex || targetItem.index == listState.firstVisibleItemIndex) {
                                                                listState.requestScrollToItem(listState.firstVisibleItemIndex, hiddenByScroll)
                                                            }
                                                            // At most one swap per drag event: the layout info
                                                            // read above is stale once orderedIds changes, so
                                                            // further swaps wait for the next event's fresh
                                                            // layout.
                                                            break
                                                        }
                                                    }
                                                }
                                            }
                                        },
                                        onDragEnd = {
                                            // 拖拽结束或者取消
                                            autoScrollDir = 0
                                            draggingId = null
                                            dragDeltaY = 0f
                                            
                                            // 保存新排序
                                            viewModel.saveUserCardOrder(orderedIds)
                                        }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // 钱包密码设置弹窗
    if (selectedUserForDialog != null) {
        // The non-null user is captured once, so the dialog's lambdas keep this user even after
        // selectedUserForDialog is cleared; the !! follows the null check just above.
        val dialogUser = selectedUserForDialog!!
        // Shown whenever selectedUserForDialog is non-null, and every exit path clears it. Save
        // sends the typed text, which may be empty, to updateSubWalletPassword and closes at once
        // without waiting for a result.
        AlertDialog(
            onDismissRequest = {
                showPasswordDialog = false
                selectedUserForDialog = null
            },
            title = {
                Text(
                    text = "设置子钱包密码",
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column {
                    Text(
                        text = "用户：${getDisplayName(dialogUser)}",
                        color = textMuted,
                        fontSize = 13.sp
                    )
                    // The raw username line is added only for users with a non-blank remark.
                    if (!dialogUser.remark.isNullOrBlank()) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = "用户名：${dialogUser.username}",
                            color = textMuted,
                            fontSize = 12.sp
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "设置后，该用户下次进入钱包大厅时需要输入此密码。\n直接保存空字符串将删除密码锁。",
                        color = textSecondary,
                        fontSize = 13.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // The typed text lives in the screen-level passwordText and is read by the
                    // save button when pressed.
                    OutlinedTextField(
                        value = passwordText,
                        onValueChange = { passwordText = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        placeholder = { Text("请输入新密码...", color = textHint) },
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = textPrimary,
                            unfocusedTextColor = textPrimary,
                            focusedContainerColor = cardMedium,
                            unfocusedContainerColor = cardMedium,
                            focusedBorderColor = goldPrimary,
                            unfocusedBorderColor = cardSurfaceElevated
                        )
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updateSubWalletPassword(dialogUser.id, passwordText)
                        showPasswordDialog = false
                        selectedUserForDialog = null
                    }
                ) {
                    Text("保存", color = goldPrimary, fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPasswordDialog = false
                        selectedUserForDialog = null
                    }
                ) {
                    Text("取消", color = textSecondary)
                }
            },
            containerColor = canvasSurface
        )
    }

    // 备注编辑弹窗
    remarkEditUser.value?.let { user ->
        AlertDialog(
            onDismissRequest = { if (!remarkSaving.value) remarkEditUser.value = null },
            title = {
                Text(
                    text = "编辑备注",
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            },
            text = { RemarkDialogContent(user, remark) },
            confirmButton = {
                SkeuomorphicButton(
                    text = if (remarkSaving.value) "保存中..." else "确认保存",
                    onClick = {
                        remarkSaving.value = true
                        viewModel.updateUserRemark(user.id, remark.value) { success, msg ->
                            remarkSaving.value = false
                            // The view model's message is toasted for both success and failure.
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            // On failure the dialog stays open with the typed remark, so the user
                            // can try again.
                            if (success) {
                                remarkEditUser.value = null
                            }
                        }
                    },
                    modifier = Modifier.testTag("confirm_remark_btn"),
                    enabled = !remarkSaving.value
                )
            },
            dismissButton = {
                OutlinedButton(
                    onClick = {
                        remarkEditUser.value = null
                    },
                    modifier = Modifier,
                    enabled = !remarkSaving.value,
                    content = {
                        Text(
                            text = "取消",
                            modifier = Modifier,
                            fontWeight = FontWeight.Bold
                        )
                    }
                )
            },
            containerColor = canvasSurface
        )
    }

    // 新建用户弹窗
    if (showCreateDialog) {
        // Dismissing the create dialog is ignored while a creation is in progress
        CreateUserDialog(
            isCreating = isCreating,
            onDismiss = { if (!isCreating) showCreateDialog = false },
            onConfirm = { username, password, remark ->
                viewModel.createUser(username, password, remark) { success, msg ->
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    // Only success closes the dialog; on failure it stays composed and keeps the
                    // fields as typed.
                    if (success) {
                        showCreateDialog = false
                    }
                }
            }
        )
    }
}

/**
 * Meant to be called inside a DisposableEffect: it registers an observer and returns the scope's
 * onDispose result, so the effect adds and later removes the same observer instance.
 */
fun observeRefresh(
    owner: LifecycleOwner,
    model: UserManagementViewModel,
    disposableEffect: DisposableEffectScope
): DisposableEffectResult {
    // Every event is forwarded; the choice of which event matters is made in onLifecycleEvent.
    val observer = LifecycleEventObserver { source, event ->
        onLifecycleEvent(model, source, event)
    }
    // Adding an observer to a lifecycle that is already resumed replays the events up to ON_RESUME
    // to it, so a refresh fires as soon as the screen first composes.
    owner.lifecycle.addObserver(observer)
    return disposableEffect.onDispose { owner.lifecycle.removeObserver(observer) }
}

/**
 * Only ON_RESUME triggers a refresh, so the list reloads each time the owner resumes, for example
 * on returning from the background.
 */
fun onLifecycleEvent(model: UserManagementViewModel, owner: LifecycleOwner, event: Lifecycle.Event) {
    if (event == Lifecycle.Event.ON_RESUME) model.refreshUsers()
}

// Shows a spinner while loading, otherwise the refresh icon
@Composable
fun RefreshIconContent(isLoading: State<Boolean>) {
    // Reads .value here, so only this small composable recomposes when the flag flips; the 20dp
    // spinner fits the same 44dp button as the icon.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = goldLight,
            strokeWidth = 2.dp
        )
    } else {
        Icon(Icons.Default.Refresh, contentDescription = "\u5237\u65b0", tint = goldLight)
    }
}

// Clear button, only shown while a search query is entered
@Composable
fun ClearSearchIcon(model: UserManagementViewModel, searchQuery: State<String>) {
    // isNotEmpty rather than isNotBlank: a query of only spaces still shows the clear button even
    // though the list treats it as no filter.
    if (searchQuery.value.isNotEmpty()) {
        // The click lambda is remembered per view model, so the button gets the same instance
        // across recompositions.
        IconButton(onClick = remember(model) { { clearSearch(model) } }) {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "清空",
                modifier = Modifier.size(18.dp),
                tint = textMuted,
            )
        }
    }
}

/**
 * The query is owned by the view model, so the field shows the empty text only once the
 * searchQuery flow emits it back.
 */
fun clearSearch(model: UserManagementViewModel) { model.updateSearchQuery("") }

/**
 * Writes straight into the caller's remark state, which the screen's confirm button reads when
 * pressed.
 */
@Composable
fun RemarkDialogContent(user: AdminUser, remark: MutableState<String>) {
    Column {
        Text(
            "\u4e3a\u7528\u6237\u3010" + getDisplayName(user) + "\u3011\u8bbe\u7f6e\u5907\u6ce8\u540d\uff1a",
            color = textSecondary,
            fontSize = 14.sp
        )
        Spacer(Modifier.height(12.dp))
        // The change lambda is remembered without a key; the screen passes the same remembered
        // remark object on every call, so the lambda keeps writing to the right state.
        OutlinedTextField(
            value = remark.value,
            onValueChange = remember { { text: String -> remark.value = text } },
            modifier = Modifier.fillMaxWidth().testTag("account_remark_input"),
            label = { Text("备注名") },
            placeholder = {
                Text(
                    text = "请输入备注名（留空则清除备注）",
                    color = textMuted,
                )
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
    }
}

/**
 * 账户卡片：点击查看详情、长按拖动排序（拖动量交给调用方换位），下方为子钱包密码与删除操作。
 */
@Composable
private fun UserCard(
    user: AdminUser,
    modifier: Modifier,
    onDelete: (String) -> Unit,
    onEditWalletPassword: () -> Unit,
    onEditRemark: () -> Unit,
    onClick: () -> Unit,
    isDragging: Boolean,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    // The gesture outlives recompositions, so it reads the latest callbacks (the row index changes
    // as cards trade places).
    val currentOnDragStart by rememberUpdatedState(onDragStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnDragEnd by rememberUpdatedState(onDragEnd)
    // The list's modifier with its animation, z-index and layer goes on this outer Column, so the
    // action buttons move and scale together with the lifted card.
    Column(modifier = modifier) {
        UserItemCard(
            user = user,
            onClick = onClick,
            onEditRemark = onEditRemark,
            modifier = Modifier.pointerInput(user.id) {
                // A drag starts only after a long press, so quick taps still reach clickable; each
                // move is consumed so the list does not scroll from it too, only the vertical part
                // is forwarded, and a cancel runs the same end handler so state is cleared and the
                // order saved. Keyed on user.id, the detector restarts only when the card shows
                // another user.
                detectDragGesturesAfterLongPress(
                    onDragStart = { currentOnDragStart() },
                    onDragEnd = { currentOnDragEnd() },
                    onDragCancel = { currentOnDragEnd() },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        currentOnDrag(dragAmount.y)
                    },
                )
            },
            isDragging = isDragging
        )
        // These two actions sit below the card's pointer area, so tapping them never starts a
        // drag.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(
                onClick = onEditWalletPassword,
                modifier = Modifier.testTag("wallet_password_btn_${user.id}")
            ) {
                Text("子钱包密码", color = goldLight, fontSize = 13.sp)
            }
            TextButton(
                onClick = { onDelete(user.id) },
                modifier = Modifier.testTag("delete_user_btn_${user.id}")
            ) {
                Text("删除", color = statusError, fontSize = 13.sp)
            }
        }
    }
}

/**
 * Owns the form's state and validation, calls onConfirm only with values that passed, and leaves
 * closing the dialog to the caller.
 */
@Composable
private fun CreateUserDialog(
    isCreating: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (username: String, password: String, remark: String) -> Unit,
) {
    // Remembered inside the dialog, so the fields keep their values while it stays open across
    // failed attempts and start empty each time the dialog enters composition again.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val remark = remember { mutableStateOf("") }
    // null means no error; a string is shown under its field and is also what submit checks to
    // decide whether to confirm.
    val usernameError = remember { mutableStateOf<String?>(null) }
    val passwordError = remember { mutableStateOf<String?>(null) }

    // An anchored match of 5 to 20 ASCII letters or digits: "abc12" passes, while "abc1" (four
    // characters) and "ab_12" fail.
    val usernamePattern = remember { Regex("^[A-Za-z0-9]{5,20}$") }

    // Both checks always run, so both errors can show at once instead of stopping at the first
    // failure.
    val submit = {
        val u = username.value.trim()
        
        // 1. Username validation - alphanumeric, 5-20 length
        if (u.isBlank()) {
            usernameError.value = "请输入用户名"
        } else if (!usernamePattern.matches(u)) {
            // Reached for a non-blank name that fails the pattern; the name was trimmed first, so
            // " alice1 " passes as "alice1" while "ab_12" lands here.
            usernameError.value = "仅英文和数字，长度 5-20 位"
        } else {
            usernameError.value = null
        }

        // 2. Password validation - min 8 characters
        val pwd = password.value
        passwordError.value = when {
            pwd.isBlank() -> "请输入密码"
            // A password of only spaces is caught by isBlank first; any other value of 8 or more
            // characters passes, with spaces kept as typed and counted in the length.
            pwd.length < 8 -> "密码至少 8 位"
            else -> null
        }

        // Only trigger if both passed
        if (usernameError.value == null && passwordError.value == null) {
            // The username goes out trimmed, while the password and remark go out as typed; the
            // remark may be empty.
            onConfirm(u, password.value, remark.value)
        }
    }

    // onDismiss is the caller's guarded lambda, so tapping outside during creation does nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = "新增用户",
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        },
        text = { CreateUserDialogContent(username, usernameError, password, passwordError, remark) },
        confirmButton = {
            SkeuomorphicButton(
                text = if (isCreating) "创建中..." else "创建",
                onClick = submit,
                modifier = Modifier.testTag("create_user_submit_button"),
                enabled = !isCreating
            )
        },
        dismissButton = { CreateUserDialogCancelButton(onDismiss, isCreating) },
        containerColor = canvasSurface
    )
}

@Composable
private fun CreateUserDialogCancelButton(onDismiss: () -> Unit, isCreating: Boolean) {
    // Disabled while creating, the same condition the caller checks in onDismiss.
    OutlinedButton(onClick = onDismiss, enabled = !isCreating) {
        Text(
            text = "取消",
            color = textSecondary,
        )
    }
}

// ---------------- Draggable User list item ----------------
@Composable
private fun UserItemCard(
    user: AdminUser,
    onClick: () -> Unit,
    onEditRemark: () -> Unit,
    modifier: Modifier = Modifier,
    isDragging: Boolean = false
) {
    // The long-press drag detector from UserCard and this tap handler share the card: a long press
    // followed by movement becomes a drag, a quick tap opens the details, and the gold border
    // marks the lifted card.
    SkeuomorphicCard(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .testTag("user_item_${user.id}"),
        shape = RoundedCornerShape(16.dp),
        borderColor = if (isDragging) goldPrimary else null,
        content = { UserItemCardContent(user = user, onEditRemark = onEditRemark) }
    )
}

/**
 * Part of the account list screen: draws one user's row, with avatar,
 * online dot, name with a remark edit button, remark placeholder,
 * registration and last-seen details, role tag and a chevron.
 */
@Composable
fun UserItemCardContent(
    user: AdminUser,
    onEditRemark: () -> Unit,
) {
    // Avatar, a weighted text column, then the role tag and chevron; the weight keeps the tag at
    // the row's end however long the name is.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar Box
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(
                    if (user.isAdmin) goldPrimary.copy(alpha = 0.2f) else cardSurfaceElevated,
                )
                .border(
                    1.dp,
                    if (user.isAdmin) goldPrimary else bevelHighlightStrong,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center
        ) {
            // Admins get the Security icon in gold on a tinted circle; other users get the Person
            // icon in the secondary text colour.
            Icon(
                imageVector = if (user.isAdmin) Icons.Filled.Security else Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (user.isAdmin) goldLight else textSecondary
            )
        }

        Spacer(modifier = Modifier.width(14.dp))

        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onlineKnown is checked first, so an unknown presence picks the first colour
                // whatever online holds; the other two colours are only chosen when presence is
                // known.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                !user.onlineKnown -> UnknownDotGray
                                user.online -> OnlineDotGreen
                                else -> OfflineDotRed
                            },
                        )
                        .testTag("user_online_dot_${user.id}"),
                )
                Spacer(modifier = Modifier.width(6.dp))
                // Single line with an ellipsis, weighted so a long name shrinks before it can push
                // the edit button off the row.
                Text(
                    text = user.displayName,
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("user_display_name_${user.id}"),
                )
                Spacer(modifier = Modifier.width(4.dp))

                // Edit remark button
                IconButton(
                    onClick = onEditRemark,
                    modifier = Modifier
                        .size(28.dp)
                        .testTag("edit_remark_btn_${user.id}")
                ) {
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = "编辑备注",
                        modifier = Modifier.size(14.dp),
                        tint = goldPrimary
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The placeholder is shown only when the remark is null or blank; a set remark
                // adds nothing to this row.
                if (user.remark.isNullOrBlank()) {
                    Text(
                        text = "未设置备注",
                        color = textMuted,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = "注册于: ${user.registerTime}",
                    color = textMuted,
                    fontSize = 12.sp
                )
            }

            // A blank lastSeenAt drops the whole line; the text is tinted with the online colour
            // only when presence is known and online, the same rule the dot uses.
            if (user.lastSeenAt.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = "最后在线：${user.lastSeenAt}",
                    color = if (user.onlineKnown && user.online) OnlineDotGreen else textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("user_last_seen_${user.id}"),
                )
            }
        }

        Spacer(modifier = Modifier.width(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty or blank role string counts as missing, so the fallback comes from
            // isAdmin: a blank role on an admin becomes "Admin".
            val roleText = user.role?.takeIf { it.isNotBlank() } ?: if (user.isAdmin) "Admin" else "User"
            // The row is treated as an admin if either isAdmin is true or the role text equals
            // "Admin" in any letter case. For example, role "admin" on a non-admin user still gets
            // the gold tag.
            val isUserRole = !user.isAdmin && !roleText.equals("Admin", ignoreCase = true)
            
            // Both branches print fixed labels, and roleText is only compared, never shown, so a
            // custom role such as "Editor" on a non-admin user is drawn as "User".
            if (isUserRole) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF2A3444))
                        .border(1.dp, Color(0xFF42526C), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "User",
                        color = Color(0xFF8FA7C6),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(goldPrimary.copy(alpha = 0.2f))
                        .border(1.dp, goldPrimary, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "Admin",
                        color = goldLight,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = textMuted
            )
        }
    }
}

// Content of the create-user dialog: the username, password, account-type hint and remark fields
// with their error texts. Editing a field clears its error.
@Composable
private fun CreateUserDialogContent(
    usernameState: MutableState<String>,
    usernameErrorState: MutableState<String?>,
    passwordState: MutableState<String>,
    passwordErrorState: MutableState<String?>,
    remarkState: MutableState<String>
) {
    // The delegates read and write the dialog's own states, so edits made here are exactly what
    // submit in CreateUserDialog validates.
    var username by usernameState
    var usernameError by usernameErrorState
    var password by passwordState
    var passwordError by passwordErrorState
    var remark by remarkState

    Column {
        // Clearing the error on the first edit removes both the error border and the message
        // below. The null check skips a redundant state write on later keystrokes.
        // 1. Username input
        OutlinedTextField(
            value = username,
            onValueChange = {
                username = it
                // Real-time validation clear
                if (usernameError != null) usernameError = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("create_user_username_input"),
            placeholder = { Text("请输入用户名") },
            label = {
                Text(
                    text = "仅英文和数字，5-20 位",
                    color = textMuted,
                )
            },
            singleLine = true,
            isError = usernameError != null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
        // A delegated var cannot be smart-cast, so the ?: only satisfies the type; the text shows
        // only while an error is set.
        if (usernameError != null) {
            Text(
                text = usernameError ?: "",
                color = statusError,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
        Spacer(modifier = Modifier.height(10.dp))
        // The transformation masks only what is drawn; password still holds the plain text.
        // 2. Password input
        OutlinedTextField(
            value = password,
            onValueChange = {
                password = it
                // Real-time validation clear
                if (passwordError != null) passwordError = null
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("create_user_password_input"),
            placeholder = { Text("请输入密码") },
            label = {
                Text(
                    text = "至少 8 位",
                    color = textMuted,
                )
            },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            isError = passwordError != null,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
        if (passwordError != null) {
            Text(
                text = passwordError ?: "",
                color = statusError,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 4.dp, top = 4.dp)
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // 账号类型说明
        Text(
            text = "账号类型：普通用户",
            color = textSecondary,
            fontSize = 14.sp,
            modifier = Modifier.testTag("create_user_role_hint")
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Fixed explanatory text: the form sends no role through onConfirm, so the account type is
        // not chosen here.
        Text(
            text = "创建后即可直接登录使用，无需再次审核。",
            color = textMuted,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(12.dp))
        // 3. Remark input
        // The remark has no error state and accepts any text, including empty.
        OutlinedTextField(
            value = remark,
            onValueChange = { remark = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("create_user_remark_input"),
            placeholder = { Text("备注（可选）") },
            label = {
                Text(
                    text = "备注名（可选）",
                    color = textMuted,
                )
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = goldPrimary,
                unfocusedBorderColor = cardSurfaceElevated
            )
        )
    }
}
