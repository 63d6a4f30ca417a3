package com.example.ui.screens.chat

/** Anonymous `{ null }` default content-type lambda for the user items() block. */
object UserNullLambda : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
