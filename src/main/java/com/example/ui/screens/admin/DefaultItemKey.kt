package com.example.ui.screens.admin

/** 默认函数：总是返回 null */
object DefaultItemKey : (Any?) -> Any? { override fun invoke(p1: Any?): Nothing? = null }
