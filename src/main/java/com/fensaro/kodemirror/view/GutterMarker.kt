/*
 * Gutter marker base: a range value that renders itself as composable content.
 */
package com.fensaro.kodemirror.view

import androidx.compose.runtime.Composable
import com.fensaro.kodemirror.state.RangeValue

abstract class GutterMarker : RangeValue() {
    @Composable
    abstract fun Content(theme: EditorTheme)
}
