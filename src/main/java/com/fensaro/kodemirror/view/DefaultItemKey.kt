package com.fensaro.kodemirror.view

internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item gets a null key, whatever the input.
     */
    override fun invoke(p1: Any?): Any? = null
}
