/*
 * Holds per-type counts of files, each zero unless given.
 */
package com.example.ui.screens.nas

data class Stats(
    val video: Int = 0,
    val image: Int = 0,
    val gif: Int = 0,
    val txt: Int = 0,
    val other: Int = 0
)
