/*
 * Builds a pointer loop that maps each event's first pointer to a document position and notifies
 * the session's hover plugins only when that position changes, including changes to or from null.
 */
package com.fensaro.kodemirror.view

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal fun hoverHandler(
    session: EditorSession,
    impl: EditorSessionImpl
): suspend AwaitPointerEventScope.() -> Unit = {
    // -1 matches no document position, so the first hover always notifies the plugins.
    var lastHoverDocPos: Int? = -1
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        val change = event.changes.firstOrNull() ?: continue
        val pos = change.position
        val docPos = session.posAtCoords(pos.x, pos.y)
        if (docPos != lastHoverDocPos) {
            lastHoverDocPos = docPos
            // No plugins are notified when pluginHost is null.
            for (plugin in impl.pluginHost?.collectHoverPlugins().orEmpty()) {
                plugin.updateHoverAtPos(docPos)
            }
        }
    }
}
