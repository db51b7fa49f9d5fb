package com.fensaro.kodemirror.state

/** Something that configures an [EditorState]: a facet value or a view plugin. */
interface Extension

/**
 * A configuration point: extensions give it inputs with [of], and [combine] turns the inputs
 * found in a state's extensions, in order, into its value.
 */
class Facet<Input, Output>(private val combine: (List<Input>) -> Output) {
    private class Value(val facet: Facet<*, *>, val value: Any?) : Extension

    /** An extension that gives this facet [value]. */
    fun of(value: Input): Extension = Value(this, value)

    @Suppress("UNCHECKED_CAST")
    internal fun compute(extensions: List<Extension>): Output =
        combine(extensions.filterIsInstance<Value>().filter { it.facet === this }.map { it.value as Input })
}
