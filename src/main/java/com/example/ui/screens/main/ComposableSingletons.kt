package com.example.ui.screens.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Keeping these lambdas as vals lets callers share one instance instead of creating a new lambda
 * on each recomposition.
 */
object ComposableSingletons {
  /**
   * The RowScope receiver means this fits a Row-based content slot, such as a button's.
   */
  val lambda1966388502: @Composable (RowScope.() -> Unit) = {
    Text(
      text = "知道了", 
      color = com.example.ui.theme.goldLight
    )
  }

  /**
   * The fixed tint overrides the surrounding content color.
   */
  val lambda2125400010: @Composable (() -> Unit) = {
    Icon(
      imageVector = Icons.Default.Person, 
      contentDescription = "个人中心", 
      modifier = Modifier.size(24.dp), 
      tint = Color(0xFF1E1400)
    )
  }
}
