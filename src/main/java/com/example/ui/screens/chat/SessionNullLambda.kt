package com.example.ui.screens.chat

/** Anonymous `{ null }` default content-type lambda for the session items() block. */
object SessionNullLambda : (Any?) -> Nothing? {
    /**
     * Every item gets a null content type, so all rows share one type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
