package com.example.ui.screens.media

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Calls the span lambda with the grid's span scope as receiver on items[index].
 * Pairs each span call with the item at that index, so span rules can depend on the item.
 */
@Suppress("UNCHECKED_CAST")
class IndexedItemSpan(
    private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    constructor(span: LazyGridItemSpanScope.(Any?) -> GridItemSpan, items: List<Any?>) :
        this({ scope: LazyGridItemSpanScope, _: Int, item: Any? -> scope.span(item) }, items)

    /**
     * Index must be within items, or the lookup throws.
     */
    override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
