/*
 * Opens a desktop window with one editor showing a small document that has a tab-indented line
 * ending in trailing spaces and a space-indented line, so both whitespace highlighters have
 * something to mark. It also adds the drop cursor, a line-number and an active-line gutter, and a
 * hover plugin whose tooltip shows the document offset under the pointer.
 */
package com.fensaro.kodemirror.example

import androidx.compose.foundation.background
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import com.fensaro.kodemirror.state.EditorState
import com.fensaro.kodemirror.view.EditorContent
import com.fensaro.kodemirror.view.EditorSessionImpl
import com.fensaro.kodemirror.view.GutterConfig
import com.fensaro.kodemirror.view.GutterType
import com.fensaro.kodemirror.view.HoverTooltipPlugin
import com.fensaro.kodemirror.view.Tooltip
import com.fensaro.kodemirror.view.ViewPlugin
import com.fensaro.kodemirror.view.dropCursorViewPlugin
import com.fensaro.kodemirror.view.gutters
import com.fensaro.kodemirror.view.highlightTrailingWhitespace
import com.fensaro.kodemirror.view.highlightWhitespace

fun main() {
    // The session is made once, outside the application block, so it keeps its state across
    // recompositions.
    val session = EditorSessionImpl(
        EditorState.create(
            "fun main() {\n\tprintln(\"tab\")   \n    val spaces = 4\n}",
            listOf(
                highlightWhitespace,
                highlightTrailingWhitespace,
                dropCursorViewPlugin,
                gutters.of(GutterConfig(GutterType.LineNumbers)),
                gutters.of(GutterConfig(GutterType.ActiveLineGutter)),
                ViewPlugin.define({ view ->
                    HoverTooltipPlugin(view) { _, pos ->
                        Tooltip(pos) { BasicText("offset $pos", Modifier.background(Color.Yellow)) }
                    }
                })
            )
        )
    )
    application {
        // Closing the window ends the whole application.
        Window(onCloseRequest = ::exitApplication, title = "Editor example") {
            EditorContent(session)
        }
    }
}
