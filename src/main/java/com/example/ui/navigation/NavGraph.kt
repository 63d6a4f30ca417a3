/*
 * Builds the app's single navigation host, which starts at the Game screen and registers the app's
 * screens in one NavHost. Each destination creates its view model and turns the screen's callbacks
 * into NavHostController calls. Two effects tied to the controller listen for app-wide streams,
 * auth events and chat entry requests, and pass each item to a collector that changes the back
 * stack. Destinations that take route arguments read them from the back stack entry. Where a view
 * model's constructor needs an argument, they build it through a keyed factory. Forward moves use
 * the left-sliding push transitions and back moves use the right-sliding pop transitions, all
 * lasting 300 ms.
 */
package com.example.ui.navigation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.data.MediaType
import com.example.data.remote.AuthEventManager
import com.example.ui.screens.admin.AccountManagementScreen
import com.example.ui.screens.admin.AdminLogsScreen
import com.example.ui.screens.admin.AdminLogsViewModel
import com.example.ui.screens.admin.UserDetailScreen
import com.example.ui.screens.admin.UserDetailViewModel
import com.example.ui.screens.admin.UserManagementScreen
import com.example.ui.screens.admin.UserManagementViewModel
import com.example.ui.screens.chat.ChatDetailScreen
import com.example.ui.screens.chat.ChatDetailViewModel
import com.example.ui.screens.chat.ChatSessionListScreen
import com.example.ui.screens.chat.ChatSessionListViewModel
import com.example.ui.screens.game.CamouflageGameScreen
import com.example.ui.screens.game.GameViewModel
import com.example.ui.screens.login.LoginScreen
import com.example.ui.screens.login.LoginViewModel
import com.example.ui.screens.main.MainScreen
import com.example.ui.screens.main.MainViewModel
import com.example.ui.screens.media.DownloadsScreen
import com.example.ui.screens.media.DownloadsViewModel
import com.example.ui.screens.media.FavoritesScreen
import com.example.ui.screens.media.FavoritesViewModel
import com.example.ui.screens.media.HistoryBrowserScreen
import com.example.ui.screens.media.HistoryBrowserViewModel
import com.example.ui.screens.media.MediaBrowserScreen
import com.example.ui.screens.media.MediaBrowserViewModel
import com.example.ui.screens.nas.NasFileUpdateScreen
import com.example.ui.screens.nas.NasFileUpdateViewModel
import com.example.ui.screens.nas.NasPowerControlScreen
import com.example.ui.screens.nas.NasPowerControlViewModel
import com.example.ui.screens.profile.ProfileScreen
import com.example.ui.screens.profile.ProfileViewModel
import com.example.ui.screens.search.SearchScreen
import com.example.ui.screens.search.SearchViewModel
import com.example.ui.screens.speedtest.SpeedTestScreen
import com.example.ui.screens.speedtest.SpeedTestViewModel

/**
 * Push transitions are used when moving forward. The incoming screen slides in from the right edge
 * toward the left, over a 300 ms tween.
 */
private val pushEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300))
}
/**
 * The outgoing screen of a forward move slides off to the left with the same 300 ms timing, so
 * both screens move together.
 */
private val pushExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300))
}
/**
 * Pop transitions mirror the push pair with SlideDirection.Right. Going back moves content
 * rightward, and the previous screen returns from the left edge.
 */
private val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300))
}
private val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300))
}

/**
 * A caller may pass its own NavHostController; otherwise one is remembered here. Both effects
 * below are keyed on it, so they restart their collection loops if a different controller instance
 * is supplied.
 */
@Composable
fun AppNavGraph(
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController()
) {
    // Read during composition and handed to the collectors, because the LaunchedEffect blocks are
    // not composable and cannot read composition locals themselves.
    val context = LocalContext.current

    // The collection runs while AppNavGraph stays in composition and is cancelled when it leaves.
    LaunchedEffect(navController) {
        // A new SessionExpiredCollector is built for every event and given that event through
        // emit.
        AuthEventManager.authEvents.collect {
            // Every auth event stops the heartbeat, shows the toast and goes back to Login,
            // keeping Game beneath it (SessionExpiredCollector).
            SessionExpiredCollector(context, navController).emit(it)
        }
    }

    // Requests to open the chat entry point from outside the navigation graph
    LaunchedEffect(navController) {
        // This stream is collected in its own effect, separate from the auth events, so each runs
        // in its own coroutine and one suspended handler does not hold up the other.
        ChatEntryNavigator.requests.collect {
            // Only the current destination is compared. A request arriving while the chat list is
            // showing is dropped, but one arriving on any other screen, the chat detail screen
            // included, is forwarded. For example, a request on Profile is routed, while one on
            // ChatSessionList is ignored.
            if (navController.currentDestination?.route != Screen.ChatSessionList.route) {
                // Login when logged out, the session list for an admin, the chat with the admin
                // otherwise (single top as well).
                ChatEntryRouteCollector(context, navController).emit(it)
            }
        }
    }

    // Game is the start destination, so a cold launch shows it first, and the logout paths below
    // rebuild the stack around a fresh Game entry.
    NavHost(
        navController = navController,
        startDestination = Screen.Game.route,
        modifier = modifier
    ) {
        // Game enters from the left instead of in the push direction, so arriving here after a
        // logout looks like going back. Leaving it forward still slides left like a push.
        composable(Screen.Game.route,
            enterTransition = { slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(300)) },
            exitTransition = { slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(300)) },
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            // viewModel() with no key or factory scopes the instance to this back stack entry. It
            // survives recomposition and configuration changes and is cleared when the entry is
            // popped.
            val vm: GameViewModel = viewModel()
            CamouflageGameScreen(
                viewModel = vm,
                onNavigateToLogin = {
                    navController.navigate(Screen.Login.route)
                },
                onNavigateToMain = {
                    navController.navigate(Screen.Main.route) {
                        // If Main is already the top entry when this runs, single top reuses it
                        // instead of pushing a duplicate.
                        launchSingleTop = true
                    }
                }
            )
        }

        composable(Screen.Login.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: LoginViewModel = viewModel()
            // Back from Login pops one entry, which is Game when Login was opened from the Game
            // screen.
            LoginScreen(
                viewModel = vm,
                onNavigateBack = {
                    navController.popBackStack()
                },
                onLoginSuccess = {
                    navController.navigate(Screen.Main.route) {
                        // Login is popped but Game stays. For example, [Game, Login] becomes
                        // [Game, Main], so back from Main returns to Game rather than to the login
                        // form.
                        popUpTo(Screen.Game.route) { inclusive = false }
                        launchSingleTop = true
                    }
                }
            )
        }

        composable(Screen.Main.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: MainViewModel = viewModel()
            // MainScreen only reports what the user chose. Every route string is built here, with
            // createRoute used for the two destinations that take an argument.
            MainScreen(
                viewModel = vm,
                onNavigateToMediaBrowser = { type ->
                    navController.navigate(Screen.MediaBrowser.createRoute(type))
                },
                onNavigateToHistory = {
                    navController.navigate(Screen.History.route)
                },
                onNavigateToFavorites = {
                    navController.navigate(Screen.Favorites.route)
                },
                onNavigateToDownloads = {
                    navController.navigate(Screen.Downloads.route)
                },
                onNavigateToSpeedTest = { mediaId ->
                    navController.navigate(Screen.SpeedTest.createRoute(mediaId))
                },
                onLogout = {
                    navController.navigate(Screen.Game.route) {
                        // The inclusive pop clears the stack down to and including the old Game
                        // entry before a new Game is pushed. For example, [Game, Main] becomes
                        // [Game], and the old entry's view model is cleared with it.
                        popUpTo(Screen.Game.route) { inclusive = true }
                    }
                },
                onNavigateToSearch = {
                    navController.navigate(Screen.Search.route)
                },
                onNavigateToProfile = {
                    navController.navigate(Screen.Profile.route)
                }
            )
        }

        composable(Screen.History.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: HistoryBrowserViewModel = viewModel()
            HistoryBrowserScreen(
                viewModel = vm,
                onNavigateBack = {
                    navController.popBackStack()
                },
                onNavigateToProfile = {
                    navController.navigate(Screen.Profile.route)
                }
            )
        }

        // The application object is taken from the context's applicationContext and handed to the
        // factory below, because the view model constructor takes it.
        composable(Screen.MediaBrowser.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) { backStackEntry ->
            val app = LocalContext.current.applicationContext as android.app.Application
            // The type argument is not declared with navArgument, so it is read as a plain string
            // from the route. A missing value becomes an empty string before MediaType.fromApiType
            // maps it.
            val typeStr = backStackEntry.arguments?.getString("type") ?: ""
            val mediaType = MediaType.fromApiType(typeStr)
            // One view model instance per media type
            val viewModelKey = "MediaBrowser_${mediaType.apiType}"
            // A custom factory is needed because MediaBrowserViewModel takes the media type in its
            // constructor, which the default factory cannot supply.
            val vm: MediaBrowserViewModel = viewModel(
                key = viewModelKey,
                factory = object : androidx.lifecycle.ViewModelProvider.Factory {
                    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                        // The factory ignores modelClass and returns a MediaBrowserViewModel, so
                        // the unchecked cast holds only because this viewModel call asks for
                        // exactly that type.
                        return MediaBrowserViewModel(app, mediaType) as T
                    }
                }
            )
            MediaBrowserScreen(
                viewModel = vm,
                onNavigateBack = {
                    navController.popBackStack()
                },
                onNavigateToProfile = {
                    navController.navigate(Screen.Profile.route)
                }
            )
        }

        composable(Screen.Search.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: SearchViewModel = viewModel()
            SearchScreen(
                viewModel = vm,
                onNavigateBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(Screen.SpeedTest.route,
            arguments = listOf(navArgument("mediaId") {
                type = NavType.StringType
                defaultValue = ""
            }),
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) { backStackEntry ->
            val vm: SpeedTestViewModel = viewModel()
            val rawMediaId = backStackEntry.arguments?.getString("mediaId") ?: ""
            val mediaId = try {
                // URLDecoder turns %XX escapes and '+' into characters, so 'a%2Fb+c' becomes 'a/b
                // c'. A malformed escape such as a trailing lone '%' throws, and the raw value is
                // kept instead.
                java.net.URLDecoder.decode(rawMediaId, "UTF-8")
            } catch (e: Exception) {
                rawMediaId
            }
            // "-1" stands for no media selected
            val validMediaId = if (mediaId == Screen.SpeedTest.NO_MEDIA_ID) "" else mediaId
            SpeedTestScreen(
                viewModel = vm,
                mediaId = validMediaId,
                onNavigateBack = {
                    navController.popBackStack()
                }
            )
        }

        composable(Screen.Favorites.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: FavoritesViewModel = viewModel()
            FavoritesScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToProfile = { navController.navigate(Screen.Profile.route) }
            )
        }

        composable(Screen.Downloads.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: DownloadsViewModel = viewModel()
            DownloadsScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToProfile = { navController.navigate(Screen.Profile.route) }
            )
        }

        composable(Screen.Profile.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: ProfileViewModel = viewModel()
            // onLogout and onLogoutSuccess perform the same reset, so either callback leaves the
            // user on a single fresh Game entry with no earlier entry behind it.
            ProfileScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() },
                onLogout = {
                    navController.navigate(Screen.Game.route) {
                        popUpTo(Screen.Game.route) { inclusive = true }
                    }
                },
                onLogoutSuccess = {
                    navController.navigate(Screen.Game.route) {
                        popUpTo(Screen.Game.route) { inclusive = true }
                    }
                },
                onNavigateToAccountManagement = {
                    navController.navigate(Screen.UserManagement.route)
                },
                onNavigateToNas = {
                    navController.navigate(Screen.NasPowerControl.route)
                },
                onNavigateToNasFileUpdate = {
                    navController.navigate(Screen.NasFileUpdate.route)
                },
                onNavigateToChatList = {
                    navController.navigate(Screen.ChatSessionList.route)
                },
                onNavigateToChatDetail = { userId, userName, remark ->
                    navController.navigate(Screen.ChatDetail.createRoute(userId, userName, remark))
                }
            )
        }

        composable(Screen.NasPowerControl.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: NasPowerControlViewModel = viewModel()
            NasPowerControlScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(Screen.NasFileUpdate.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: NasFileUpdateViewModel = viewModel()
            NasFileUpdateScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(Screen.UserManagement.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            // The graph gives this hub screen no view model, only its three navigation callbacks,
            // two of which lead deeper into the admin screens.
            UserManagementScreen(
                onNavigateBack = { navController.popBackStack() },
                onNavigateToAccountList = {
                    navController.navigate(Screen.AdminAccounts.route)
                },
                onNavigateToLogs = { type ->
                    navController.navigate(Screen.AdminLogs.createRoute(type))
                }
            )
        }

        composable(Screen.AdminAccounts.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            // The account list gets a UserManagementViewModel scoped to this AdminAccounts entry,
            // so it is a separate instance from one held by any other entry.
            val vm: UserManagementViewModel = viewModel()
            AccountManagementScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToDetail = { userId ->
                    navController.navigate(Screen.UserDetail.createRoute(userId))
                }
            )
        }

        composable(Screen.AdminLogs.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) { backStackEntry ->
            val app = LocalContext.current.applicationContext as android.app.Application
            // logType is passed on as read from the arguments, with no decoding step, and an
            // absent value becomes an empty string. The same string goes into both the view model
            // key and the constructor.
            val logType = backStackEntry.arguments?.getString("logType") ?: ""
            // Keying by log type means a different logType gets its own instance instead of
            // reusing one built for another type.
            val vm: AdminLogsViewModel = viewModel(
                key = "AdminLogs_$logType",
                factory = object : androidx.lifecycle.ViewModelProvider.Factory {
                    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                        return AdminLogsViewModel(app, logType) as T
                    }
                }
            )
            AdminLogsScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(Screen.UserDetail.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) { backStackEntry ->
            val app = LocalContext.current.applicationContext as android.app.Application
            val rawUserId = backStackEntry.arguments?.getString("userId") ?: ""
            val userId = try {
                // This uses the same decode-or-keep-raw rule as the speed test id, so a malformed
                // escape still yields a usable, undecoded id.
                java.net.URLDecoder.decode(rawUserId, "UTF-8")
            } catch (e: Exception) {
                rawUserId
            }
            // The key embeds the decoded id, and the factory passes that same decoded id, so the
            // key and the constructor argument always agree.
            val vm: UserDetailViewModel = viewModel(
                key = "UserDetail_$userId",
                factory = object : androidx.lifecycle.ViewModelProvider.Factory {
                    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                        return UserDetailViewModel(app, userId) as T
                    }
                }
            )
            UserDetailScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() }
            )
        }

        composable(Screen.ChatSessionList.route,
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) {
            val vm: ChatSessionListViewModel = viewModel()
            // Both this list and Profile open a conversation through
            // Screen.ChatDetail.createRoute, so the detail destination receives the same argument
            // layout from either path.
            ChatSessionListScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() },
                onNavigateToChatDetail = { userId, userName, remark ->
                    navController.navigate(Screen.ChatDetail.createRoute(userId, userName, remark))
                }
            )
        }

        // userId has no default and so must be present for the route to match. userName and remark
        // fall back to empty strings when left out.
        composable(
            Screen.ChatDetail.route,
            arguments = listOf(
                navArgument("userId") { type = NavType.StringType },
                navArgument("userName") { type = NavType.StringType; defaultValue = "" },
                navArgument("remark") { type = NavType.StringType; defaultValue = "" }
            ),
            enterTransition = pushEnter,
            exitTransition = pushExit,
            popEnterTransition = popEnter,
            popExitTransition = popExit
        ) { backStackEntry ->
            val app = LocalContext.current.applicationContext as android.app.Application
            val rawUserId = backStackEntry.arguments?.getString("userId") ?: ""
            val rawUserName = backStackEntry.arguments?.getString("userName") ?: ""
            val rawRemark = backStackEntry.arguments?.getString("remark") ?: ""
            // Each value is decoded on its own, so a malformed escape in one field leaves only
            // that field raw while the others are still decoded.
            val userId = try { java.net.URLDecoder.decode(rawUserId, "UTF-8") } catch (e: Exception) { rawUserId }
            val userName = try { java.net.URLDecoder.decode(rawUserName, "UTF-8") } catch (e: Exception) { rawUserName }
            val remark = try { java.net.URLDecoder.decode(rawRemark, "UTF-8") } catch (e: Exception) { rawRemark }

            // The key uses only userId. userName and remark are read by the factory only when the
            // instance is first created in this entry.
            val vm: ChatDetailViewModel = viewModel(
                key = "ChatDetail_$userId",
                factory = object : androidx.lifecycle.ViewModelProvider.Factory {
                    override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
                        return ChatDetailViewModel(app, userId, userName, remark) as T
                    }
                }
            )
            // Back pops only the conversation, returning to whichever entry sits beneath it.
            ChatDetailScreen(
                viewModel = vm,
                onNavigateBack = { navController.popBackStack() }
            )
        }
    }
}
