/*
 * Holds one immutable snapshot of admin dashboard counters for today and all time, with loading
 * and failure flags.
 */
package com.example.ui.screens.admin

/**
 * By default it is still loading, has not failed and every count is zero; since all fields are
 * val, a change means a new instance, e.g. via copy.
 */
data class AdminDashboardStats(
    val loading: Boolean = true,
    val failed: Boolean = false,
    val todayLoginUsers: Int = 0,
    val todayMediaViews: Int = 0,
    val todayMediaDistinct: Int = 0,
    val todayFavorites: Int = 0,
    val todaySearches: Int = 0,
    val todayDownloads: Int = 0,
    val todayActiveUsers: Int = 0,
    val totalLogins: Int = 0,
    val totalMediaViews: Int = 0,
    val totalFavorites: Int = 0,
    val totalSearches: Int = 0,
    val totalDownloads: Int = 0,
    val updatedAt: String = ""
)
