/*
 * Key function that ignores its item and always returns null.
 */
package com.fensaro.kodemirror.view

internal object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
