/*
 * Text layout callback for one line: puts each result in the line's state and in the shared map
 * under its line number, replacing older entries.
 */
package com.fensaro.kodemirror.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextLayoutResult

internal class TextLayoutResultHandler(
    private val textLayoutResults: MutableMap<Int, TextLayoutResult>,
    private val capturedLineNum: Int,
    private val textLayout: MutableState<TextLayoutResult?>
) : (TextLayoutResult) -> Unit {
    override fun invoke(result: TextLayoutResult) {
        textLayout.value = result
        textLayoutResults[capturedLineNum] = result
    }
}
