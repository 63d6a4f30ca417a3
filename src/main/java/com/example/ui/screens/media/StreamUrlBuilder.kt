package com.example.ui.screens.media

/**
 * Given to the thumbnail as authUrlBuilder; each path goes to the view model unchanged.
 */
internal class StreamUrlBuilder(
    private val viewModel: FavoritesViewModel,
) : (String) -> String {
    override fun invoke(path: String): String = viewModel.buildStreamUrl(path)
}
