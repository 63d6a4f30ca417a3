package com.example.ui.screens.admin

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class ItemContent(val items: List<Any>) :
    @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) = scope.run {
        // Every entry in items must be an AdminFeatureCardItem, or this cast throws
        // ClassCastException.
        val item = items[index] as AdminFeatureCardItem
        AdminSkeuomorphicFeatureCard(item)
    }
}
