/*
 * Tracks the tooltip the hover source gives for the position under a pointer. As Compose state, it
 * recomposes readers of currentTooltip whenever updateHover, updateHoverAtPos or clearHover set
 * it.
 */
package com.fensaro.kodemirror.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class HoverTooltipPlugin(
    private val session: EditorSession,
    private val source: (EditorSession, Int) -> Tooltip?
) : PluginValue {

    private var _currentTooltip by mutableStateOf<Tooltip?>(null)
    val currentTooltip: Tooltip? get() = _currentTooltip

    fun updateHover(x: Float, y: Float) {
        val pos = session.posAtCoords(x, y)
        updateHoverAtPos(pos)
    }

    fun updateHoverAtPos(docPos: Int?) {
        // A null position clears the tooltip; otherwise the source's result, which may itself be
        // null, replaces it.
        _currentTooltip = if (docPos != null) source(session, docPos) else null
    }

    fun clearHover() {
        _currentTooltip = null
    }
}

/** A tooltip shown at the document position [pos]. */
class Tooltip(val pos: Int, val content: @Composable () -> Unit)
