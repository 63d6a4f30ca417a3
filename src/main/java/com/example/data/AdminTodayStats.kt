/*
 * Groups today's admin activity counts: logins, media, favorites, searches and downloads each have
 * a matching Total field, and every value defaults to zero.
 */
package com.example.data

data class AdminTodayStats(
    val loginUsers: Int = 0,
    val loginCount: Int = 0,
    val loginTotal: Int = 0,
    val mediaDistinct: Int = 0,
    val mediaViews: Int = 0,
    val mediaTotal: Int = 0,
    val favorites: Int = 0,
    val favoriteTotal: Int = 0,
    val searches: Int = 0,
    val searchTotal: Int = 0,
    val downloads: Int = 0,
    val downloadTotal: Int = 0,
    val activeUsers: Int = 0
)
