package com.fensaro.kodemirror.view

/**
 * Identifies the type of a gutter, for use in [GutterConfig].
 */
sealed class GutterType {
    /**
     * Built-in gutter that shows line numbers.
     */
    data object LineNumbers : GutterType()

    /**
     * Built-in gutter for the active line.
     */
    data object ActiveLineGutter : GutterType()

    /**
     * A custom gutter type identified by name.
     */
    data class Custom(val name: String) : GutterType()
}
