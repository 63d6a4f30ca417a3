package com.example.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.data.AdminUser
import com.example.data.getDisplayName
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.canvasDark
import com.example.ui.theme.canvasSurface
import com.example.ui.theme.cardMedium
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.statusError
import com.example.ui.theme.textHint
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun AccountManagementScreen(
    viewModel: UserManagementViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToUserDetail: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // These are collected only while the lifecycle is at least STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val isRefreshing by viewModel.isRefreshing.collectAsStateWithLifecycle()
    val searchQuery by viewModel.searchQuery.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Refreshes on every ON_RESUME. Adding an observer to a lifecycle that is already resumed
    // delivers ON_RESUME at once, so this also refreshes when the screen first appears. The
    // observer is removed when the owner changes or the screen leaves composition.
    DisposableEffect(lifecycleOwner) {
        val listener = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                viewModel.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(listener)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(listener)
        }
    }

    // 当前弹窗选中的用户
    var selectedUserForDialog by remember { mutableStateOf<AdminUser?>(null) }
    var passwordText by remember { mutableStateOf("") }
    var showPasswordDialog by remember { mutableStateOf(false) }

    // 拖拽排序相关状态
    val listState = rememberLazyListState()
    // orderedIds lives in remember, not rememberSaveable, so it survives recomposition but is
    // rebuilt after a configuration change.
    val orderedIds = remember { mutableStateListOf<String>() }
    var draggingId by remember { mutableStateOf<String?>(null) }
    var dragDeltaY by remember { mutableFloatStateOf(0f) }
    var autoScrollDir by remember { mutableIntStateOf(0) }
    // Guards the single read of the saved card order.
    var orderInitialized by remember { mutableStateOf(false) }

    // The effect restarts whenever draggingId or autoScrollDir changes. Setting either to null or
    // 0 cancels the running loop, so scrolling stops at once.
    LaunchedEffect(draggingId, autoScrollDir) {
        if (draggingId == null || autoScrollDir == 0) return@LaunchedEffect
        while (isActive) {
            // 14px every 16ms is about 875px per second, in the direction autoScrollDir gives.
            listState.scrollBy(autoScrollDir * 14f)
            delay(16L)
        }
    }

    // 新建用户弹窗状态
    var showCreateDialog by remember { mutableStateOf(false) }
    val isCreating by viewModel.isCreating.collectAsStateWithLifecycle()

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

                IconButton(
                    onClick = { viewModel.refresh() },
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(cardSurfaceElevated)
                        .border(1.dp, bevelHighlightStrong, CircleShape)
                        .testTag("account_management_refresh_button")
                ) {
                    // The spinner takes the icon's place while a refresh runs.
                    if (isRefreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = goldPrimary,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "刷新",
                            tint = goldPrimary
                        )
                    }
                }
            }

            // 搜索框
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { viewModel.onSearchQueryChange(it) },
                placeholder = { Text("搜索用户名/备注...", color = textHint) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = textMuted) },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // Clearing sets the query to an empty string, which shows the full list
                        // again.
                        IconButton(onClick = { viewModel.onSearchQueryChange("") }) {
                            Icon(Icons.Default.Clear, contentDescription = null, tint = textMuted)
                        }
                    }
                },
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

            // weight(1f) gives the list area whatever height remains below the header, the search
            // field and the spacer.
            Box(modifier = Modifier.fillMaxSize().weight(1f)) {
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
                            // Retry calls the same refresh used by the toolbar button and on
                            // resume.
                            SkeuomorphicButton(
                                text = "重新加载",
                                onClick = { viewModel.refresh() },
                                modifier = Modifier.testTag("account_retry_button")
                            )
                        }
                    }

                    is UserListUiState.Empty -> {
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
                        // A blank query shows all users. Otherwise the query is trimmed and
                        // lowercased, and it matches on username, remark or display name. A null
                        // remark never matches.
                        var filteredUsers = state.users
                        if (searchQuery.isNotBlank()) {
                            // Kotlin's lowercase() does not depend on the device locale, so
                            // matching is the same everywhere.
                            val query = searchQuery.trim().lowercase()
                            filteredUsers = filteredUsers.filter { user ->
                                user.username.lowercase().contains(query) ||
                                (user.remark?.lowercase()?.contains(query) == true) ||
                                getDisplayName(user).lowercase().contains(query)
                            }
                        }

                        // This is separate from the Empty state: users exist, but none match the
                        // search.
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
                            // Keyed on the full ids of state.users, compared by list equality, so
                            // it reruns when users are added, removed or reordered. It does not
                            // rerun when the search changes, and filtered-out users keep their
                            // place in orderedIds.
                            LaunchedEffect(currentIds) {
                                // The saved order is applied only once per composition of this
                                // screen. Later runs only merge additions and removals.
                                if (!orderInitialized) {
                                    orderInitialized = true
                                    // 首次进入，优先读取已保存的排序
                                    val saved = viewModel.loadUserCardOrder()
                                    // If an id appears more than once in the saved list, associate
                                    // keeps its last position.
                                    val savedIndex = saved.withIndex().associate { (index, id) -> id to index }
                                    if (savedIndex.isNotEmpty()) {
                                        // Ids absent from the saved order get Int.MAX_VALUE and go
                                        // last. sortedBy is stable, so those ids keep their server
                                        // order among themselves. For example, saved [b, a] and
                                        // current [a, b, c] give [b, a, c]. When nothing is saved,
                                        // orderedIds stays empty here and is filled in server
                                        // order below.
                                        orderedIds.addAll(currentIds.sortedBy { savedIndex[it] ?: Int.MAX_VALUE })
                                    }
                                }
                                // 处理用户增删：保留现有顺序，追加新用户，剔除已删除用户
                                orderedIds.retainAll(currentIds.toSet())
                                // New ids are appended in server order after all known ones.
                                for (id in currentIds) {
                                    if (!orderedIds.contains(id)) {
                                        orderedIds.add(id)
                                    }
                                }
                            }

                            // 按照自定义排序列表应用排序
                            val displayedUsers = if (orderedIds.isNotEmpty()) {
                                val idIndex = orderedIds.withIndex().associate { (i, id) -> id to i }
                                filteredUsers.sortedBy { idIndex[it.id] ?: Int.MAX_VALUE }
                            } else {
                                filteredUsers
                            }

                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .testTag("account_management_list"),
                                state = listState,
                                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
                                verticalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Stable keys keep each card's identity across reorders, so
                                // animateItem can animate moves and the drag stays on the same
                                // user. The swap logic reads these keys back.
                                itemsIndexed(displayedUsers, key = { _, u -> u.id }) { index, user ->
                                    val isDragging = draggingId == user.id

                                    UserCard(
                                        user = user,
                                        modifier = Modifier
                                            .animateItem()
                                            .zIndex(if (isDragging) 100f else 0f)
                                            .graphicsLayer {
                                                // These are draw-time changes only: translation, a
                                                // 1.03 scale and a shadow. Layout offsets stay where
                                                // they are, and the drag maths above relies on that.
                                                if (isDragging) {
                                                    translationY = dragDeltaY
                                                    this.scaleX = 1.03f
                                                    this.scaleY = 1.03f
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
                                        onClick = {
                                            onNavigateToUserDetail(user.id)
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
                                                // The visual edges are compared against 120px bands
                                                // at each end of the viewport. For example, with the
                                                // viewport starting at 0, a visual top of 100 sets
                                                // the direction to -1, but only if the list can
                                                // still scroll backward.
                                                val itemTop = item.offset + dragDeltaY
                                                val itemBottom = itemTop + item.size
                                                
                                                if (itemTop < layoutInfo.viewportStartOffset + threshold && listState.canScrollBackward) {
                                                    -1
                                                } else if (itemBottom > layoutInfo.viewportEndOffset - threshold && listState.canScrollForward) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            } else {
                                                0
                                            }
                                            autoScrollDir = scrollDir

                                            // 换位逻辑
                                            for (targetItem in layoutInfo.visibleItemsInfo) {
                                                if (targetItem.index == index) continue
                                                // Item keys are user ids, set by the key lambda of
                                                // itemsIndexed. Items with any other key type are
                                                // skipped.
                                                val targetId = (targetItem.key as? String) ?: continue
                                                
                                                // The dragged card is looked up again for each
                                                // target. If it has left the visible items, no swap
                                                // is possible in this event.
                                                val currentDraggedItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index } ?: continue
                                                
                                                // Its visual top is its layout offset plus
                                                // dragDeltaY, because graphicsLayer moves the card
                                                // by that amount without changing its layout
                                                // position.
                                                val draggedItemTop = currentDraggedItem.offset + dragDeltaY
                                                val draggedItemHeight = currentDraggedItem.size.toFloat() // 获取真实高度
                                                val draggedItemBottom = draggedItemTop + draggedItemHeight
                                                val draggedCenter = (draggedItemTop + draggedItemBottom) / 2f
                                                
                                                val targetItemTop = targetItem.offset.toFloat()
                                                val targetItemBottom = targetItemTop + targetItem.size.toFloat()
                                                val targetCenter = (targetItemTop + targetItemBottom) / 2f
                                                
                                                // The dragged card's centre must lie within the
                                                // target's bounds before a swap is considered.
                                                if (draggedCenter in targetItemTop..targetItemBottom) {
                                                    // Positions come from orderedIds, not from the
                                                    // displayed index. They are -1 while orderedIds has
                                                    // not been filled, and then no swap happens.
                                                    val currentIndex = orderedIds.indexOf(user.id)
                                                    val targetIndex = orderedIds.indexOf(targetId)
                                                    if (currentIndex != -1 && targetIndex != -1) {
                                                        val movingDown = targetIndex > currentIndex
                                                        
                                                        // Swap only once the dragged centre passes the
                                                        // target's centre in the direction of travel. With a
                                                        // target spanning 200..300 (centre 250) and the drag
                                                        // moving down, a dragged centre of 260 swaps and 240
                                                        // does not, which keeps two cards from trading
                                                        // places back and forth.
                                                        val isCrossed = if (movingDown) {
                                                            draggedCenter > targetCenter
                                                        } else {
                                                            draggedCenter < targetCenter
                                                        }
                                                        
                                                        if (isCrossed) {
                                                            // Read before the move. When the first visible item
                                                            // is partly scrolled off by that many pixels, the
                                                            // same amount is added to dragDeltaY after the
                                                            // reorder, shifting the lifted card by it once the
                                                            // list lays out again.
                                                            val hiddenByScroll = listState.firstVisibleItemScrollOffset
                                                            
                                                            orderedIds.removeAt(currentIndex)
                                                            orderedIds.add(targetIndex, user.id)
                                                            
                                                            if (hiddenByScroll > 0) {
                                                                dragDeltaY += hiddenByScroll
                                                            }
                                                            // At most one swap per drag event, because the
                                                            // indices read above no longer match orderedIds
                                                            // after the move.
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
        // Taken inside the null check, so the dialog's lambdas work on a non-null snapshot even
        // after selectedUserForDialog is reset.
        val dialogUser = selectedUserForDialog!!
        // Saving sends passwordText exactly as typed, with no trimming. Per the dialog text, an
        // empty value removes the password lock.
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
                    // The username line is shown only when a remark is set.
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

    // 新建用户弹窗
    if (showCreateDialog) {
        // Dismissal is ignored while a create request is in flight. Confirm closes the dialog
        // straight after calling createUser, without waiting for the result.
        CreateUserDialog(
            isCreating = isCreating,
            onDismiss = { if (!isCreating) showCreateDialog = false },
            onConfirm = { username, password, role ->
                viewModel.createUser(username, password, role)
                showCreateDialog = false
            }
        )
    }
}
