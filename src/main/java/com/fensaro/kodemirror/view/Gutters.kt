/*
 * Draws one line's gutter cells, one per configured gutter, in the order the gutters facet lists
 * them. Each cell's marker is remembered against the line number and the host's markerVersion, so
 * lineMarker runs again only for a new line or after some gutter's lineMarkerChange reports a
 * change. The host's spacer for a gutter is composed invisibly in each cell so the cells keep a
 * common width.
 */
package com.fensaro.kodemirror.view

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import com.fensaro.kodemirror.state.Facet

/** The gutters shown beside the text, in the order given. */
val gutters: Facet<GutterConfig, List<GutterConfig>> = Facet { it }

/** One line's gutter cells, one per [GutterConfig]. */
@Composable
internal fun GutterView(session: EditorSession, lineNumber: Int, modifier: Modifier) {
    // Without a registered PluginHost the line gets no gutter at all.
    val host = (session as EditorSessionImpl).pluginHost ?: return
    val state = session.state
    val theme = state.facet(editorTheme)
    Row(modifier) {
        state.facet(gutters).forEachIndexed { i, config ->
            val marker = remember(lineNumber, host.markerVersion) { config.lineMarker?.invoke(session, lineNumber) }
            // Line-number and active-line gutters always get a cell; any other gutter only with a
            // marker for this line or when renderEmptyElements is set.
            val builtIn = config.type == GutterType.LineNumbers || config.type == GutterType.ActiveLineGutter
            if (builtIn || marker != null || config.renderEmptyElements) {
                // Only the line holding the main selection's head counts as active.
                val active = config.type == GutterType.ActiveLineGutter &&
                    state.doc.lineAt(state.selection.main.head).number == lineNumber
                val click = config.lineMarkerClick
                // weight(1f) shares the row equally among the cells this line shows; the click
                // handler's result is ignored.
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .background(if (active) theme[activeLineGutterBackground] else Color.Transparent)
                        .then(if (click != null) Modifier.clickable { click(session, lineNumber) } else Modifier)
                ) {
                    // The invisible spacer gives the cell the same width on every line.
                    host.spacers[i]?.let { Box(Modifier.alpha(0f)) { it.Content(theme) } }
                    if (config.type == GutterType.LineNumbers) BasicText("$lineNumber") else marker?.Content(theme)
                }
            }
        }
    }
}
