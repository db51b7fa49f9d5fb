/*
 * Placement callback for one line of text: it computes where the line's content sits inside the
 * editor and stores that with the line's text layout in the cache. While the editor coordinates
 * are missing or detached, the line is parked in the shared pending map, keyed by line number,
 * instead.
 */
package com.fensaro.kodemirror.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult

internal class LineLayoutPositionHandler(
    private val editorCoordinates: LayoutCoordinates?,
    private val lineLayoutCache: LineLayoutCache,
    private val capturedLineNum: Int,
    private val capturedFrom: Int,
    private val pendingLineLayouts: MutableMap<Int, PendingLineLayout>,
    private val textLayout: MutableState<TextLayoutResult?>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(contentCoords: LayoutCoordinates) {
        // Nothing to record until a layout has been set.
        val layout = textLayout.value ?: return
        if (editorCoordinates != null && editorCoordinates.isAttached) {
            val pos = editorCoordinates.localPositionOf(contentCoords, Offset.Zero)
            lineLayoutCache.store(capturedLineNum, capturedFrom, pos.y, pos.x, layout)
            pendingLineLayouts.remove(capturedLineNum)
        } else {
            // Editor not attached yet; keep the layout until it can be positioned
            pendingLineLayouts[capturedLineNum] =
                PendingLineLayout(capturedLineNum, capturedFrom, contentCoords, layout)
        }
    }
}
