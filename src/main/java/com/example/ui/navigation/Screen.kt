/*
 * Declares each navigation destination as a singleton holding its route string, where names in
 * braces are argument placeholders. Destinations that take arguments also offer createRoute, which
 * builds the concrete string to navigate to.
 */
package com.example.ui.navigation

sealed class Screen(val route: String) {
    data object Login : Screen("screen_login")
    data object Main : Screen("screen_main")
    data object Favorites : Screen("screen_favorites")
    data object Downloads : Screen("screen_downloads")
    data object Profile : Screen("screen_profile")
    data object Game : Screen("screen_game")
    data object History : Screen("screen_history")
    data object Search : Screen("screen_search")
    data object UserManagement : Screen("screen_user_management")
    data object AdminAccounts : Screen("screen_admin_accounts")
    data object AdminLogs : Screen("screen_admin_logs/{logType}") {
        /**
         * Inserts logType as-is, without URL encoding; the TYPE_ constants below hold only
         * lowercase letters.
         */
        fun createRoute(logType: String) = "screen_admin_logs/$logType"
        const val TYPE_ACCESS = "access"
        const val TYPE_SEARCH = "search"
        const val TYPE_FAVORITE = "favorite"
        const val TYPE_DOWNLOAD = "download"
        const val TYPE_LOGIN = "login"
        const val TYPE_MEDIA = "media"
    }
    data object ChatSessionList : Screen("screen_chat_session_list")
    data object NasPowerControl : Screen("screen_nas_power_control")
    data object NasFileUpdate : Screen("screen_nas_file_update")
    data object ChatDetail : Screen("screen_chat_detail/{userId}?userName={userName}&remark={remark}") {
        /**
         * Every value is URL-encoded as UTF-8, so a slash, ampersand or question mark cannot split
         * the path or query; URLEncoder turns "a b" into "a+b", and the empty defaults give
         * "?userName=&remark=".
         */
        fun createRoute(userId: String, userName: String = "", remark: String = "") = 
            "screen_chat_detail/${java.net.URLEncoder.encode(userId, "UTF-8")}?userName=${java.net.URLEncoder.encode(userName, "UTF-8")}&remark=${java.net.URLEncoder.encode(remark, "UTF-8")}"
    }
    data object UserDetail : Screen("screen_user_detail/{userId}") {
        fun createRoute(userId: String) = "screen_user_detail/${java.net.URLEncoder.encode(userId, "UTF-8")}"
    }
    data object MediaBrowser : Screen("screen_media_browser/{type}") {
        /**
         * Inserts type without encoding, unlike the UserDetail builder.
         */
        fun createRoute(type: String) = "screen_media_browser/$type"
    }
    data object SpeedTest : Screen("screen_speed_test?mediaId={mediaId}") {
        /**
         * A blank mediaId becomes NO_MEDIA_ID, so "" or "  " yields
         * "screen_speed_test?mediaId=-1".
         */
        fun createRoute(mediaId: String) = "screen_speed_test?mediaId=${java.net.URLEncoder.encode(mediaId.takeIf { it.isNotBlank() } ?: NO_MEDIA_ID, "UTF-8")}"
        const val NO_MEDIA_ID = "-1"
    }
}
