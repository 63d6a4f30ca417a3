/*
 * Immutable value describing one directory entry offered as a choice.
 */
package com.example.ui.screens.nas

data class NasDirOption(
    val name: String,
    val path: String,
    val hasChildren: Boolean,
    val fileCount: Int
)
