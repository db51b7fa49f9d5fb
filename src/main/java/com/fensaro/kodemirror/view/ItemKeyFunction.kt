/*
 * Turns a per-item key function into a non-null key lookup by index.
 */
package com.fensaro.kodemirror.view

internal class ItemKeyFunction(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
