/*
 * Drives EditorContent through Compose UI tests: each case shows a document, then clicks, drags,
 * hovers or dispatches and checks the resulting selection, drawn pixels, nodes or plugin state.
 * Points are computed with coordsAtPos, so each case relies on the LineLayoutCache having stored
 * the lines it touches after the content goes idle. The helpers share that setup: show composes
 * and settles a session, at turns a position into a point inside its character, and cursor
 * dispatches a single caret.
 */
package com.fensaro.kodemirror.view

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.text.SpanStyle
import com.fensaro.kodemirror.state.DocPos
import com.fensaro.kodemirror.state.EditorState
import com.fensaro.kodemirror.state.Extension
import com.fensaro.kodemirror.state.Range
import com.fensaro.kodemirror.state.RangeSet
import com.fensaro.kodemirror.state.SelectionRange
import com.fensaro.kodemirror.state.SelectionSpec
import com.fensaro.kodemirror.state.TransactionSpec
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalTestApi::class)
class EditorContentTest {
    private class Label(val text: String) : WidgetType() {
        @Composable
        override fun Content() = BasicText(text)
    }

    private class Marker(val text: String) : GutterMarker() {
        @Composable
        override fun Content(theme: EditorTheme) = BasicText(text)
    }

    /**
     * Waiting for idle lets the positioning pass store the visible lines' layouts before callers
     * ask for coordinates.
     */
    private fun ComposeUiTest.show(doc: String, vararg extensions: Extension): EditorSessionImpl {
        val session = EditorSessionImpl(EditorState.create(doc, extensions.toList()))
        setContent { EditorContent(session) }
        waitForIdle()
        return session
    }

    /**
     * One pixel right of the caret's left edge, at mid-height, lies inside the character after
     * pos, so hit-testing that point gives pos back; a line without a stored layout fails the !!
     * here.
     */
    private fun EditorSessionImpl.at(pos: Int) = coordsAtPos(pos)!!.let { Offset(it.left + 1, it.center.y) }

    private fun EditorSessionImpl.cursor(pos: Int) = dispatch(TransactionSpec(SelectionSpec.CursorSpec(DocPos(pos))))

    @Test
    fun showsLinesWithDecorationsAndWidgets() = runComposeUiTest {
        val ranges = listOf<Range<Decoration>>(
            Range(2, 2, Decoration.Widget(WidgetDecorationSpec(Label("inline")))),
            Range(0, 0, Decoration.Widget(WidgetDecorationSpec(Label("block"), block = true))),
            Range(4, 4, Decoration.Line(LineDecorationSpec(SpanStyle(background = Color.Red))))
        )
        val session = show("a\tb\nplain", ViewPlugin.define({ object : PluginValue {} }) { copy(decorations = { RangeSet.of(ranges) }) })
        onNodeWithText("a   b").assertExists()
        onNodeWithText("inline").assertExists()
        onNodeWithText("block").assertExists()
        // Selecting 4..9 covers all of "plain", so a pixel just inside its start has the selection
        // colour, while one 20px past its end shows the line decoration's red, drawn beyond the
        // text.
        session.dispatch(TransactionSpec(SelectionSpec.CursorSpec(DocPos(4), DocPos(9))))
        val start = session.coordsAtPos(4)!!
        val end = session.coordsAtPos(9)!!
        val pixels = onRoot().captureToImage().toPixelMap()
        assertEquals(selectionBackground.default, pixels[start.left.toInt() + 2, start.top.toInt() + 1])
        assertEquals(Color.Red, pixels[end.right.toInt() + 20, end.center.y.toInt()])
    }

    @Test
    fun clickPutsTheCursorThereAfterATabAndAfterScrolling() = runComposeUiTest {
        val session = show("ab\n\tcd\n" + (3..60).joinToString("\n") { "line $it" })
        onRoot().performMouseInput { click(session.at(5)) }
        assertEquals(5, session.state.selection.main.head)
        onNode(hasScrollToIndexAction()).performScrollToIndex(40)
        val pos = session.state.doc.line(45).from + 2
        onRoot().performMouseInput { click(session.at(pos)) }
        assertEquals(pos, session.state.selection.main.head)
    }

    @Test
    fun dragSelectsAndMovesTheDropCursor() = runComposeUiTest {
        val session = show("hello\nworld", dropCursorViewPlugin)
        val drop = session.plugin(dropCursorViewPlugin)!!
        onRoot().performMouseInput {
            moveTo(session.at(1))
            press()
            moveTo(session.at(8))
        }
        assertEquals(8, drop.pos)
        onRoot().performMouseInput { release() }
        assertEquals(listOf(SelectionRange(1, 8)), session.state.selection.ranges)
        assertEquals(null, drop.pos)
    }

    @Test
    fun altDragSelectsARectangleClippedToShortLines() = runComposeUiTest {
        // Lines start at 0, 7 and 10; the first click focuses the editor so the Alt key event
        // reaches it.
        val session = show("abcdef\nab\nabcdef")
        onRoot().performMouseInput { click(session.at(0)) }
        onRoot().performKeyInput { keyDown(Key.AltLeft) }
        onRoot().performMouseInput {
            moveTo(session.at(1))
            press()
            moveTo(session.at(14))
            release()
        }
        val expected = listOf(SelectionRange(1, 4), SelectionRange(8, 9), SelectionRange(11, 14))
        assertEquals(expected, session.state.selection.ranges)
    }

    @Test
    fun hoverShowsTheTooltipAndClearsOffTheText() = runComposeUiTest {
        val session = show("hover me", ViewPlugin.define({ HoverTooltipPlugin(it) { _, pos -> Tooltip(pos) { BasicText("tip $pos") } } }))
        onRoot().performMouseInput { moveTo(session.at(3)) }
        onNodeWithText("tip 3").assertExists()
        onRoot().performMouseInput { moveTo(Offset(50f, 300f)) }
        onNodeWithText("tip", substring = true).assertDoesNotExist()
        val plugin = session.pluginHost!!.collectHoverPlugins().single()
        session.at(5).let { plugin.updateHover(it.x, it.y) }
        onNodeWithText("tip 5").assertExists()
        plugin.clearHover()
        onNodeWithText("tip 5").assertDoesNotExist()
    }

    /**
     * Runs a whole compose test per call; each mark is reduced to its range, class name, colour
     * and background, with the theme's whitespace colour red and trailing background blue.
     */
    private fun assertMarks(expected: List<List<Any>>, extension: Extension) = runComposeUiTest {
        val theme = EditorTheme(mapOf(whitespaceColor to Color.Red, trailingWhitespaceBackground to Color.Blue))
        val session = show("a\tb c  \nd", editorTheme.of(theme), extension)
        val marks = session.pluginHost!!.decorations().ranges.map {
            val spec = (it.value as Decoration.Mark).spec
            listOf(it.from, it.to, spec.className, spec.style!!.color, spec.style.background)
        }
        assertEquals(expected, marks)
    }

    @Test
    fun highlightWhitespaceMarksEverySpaceAndTab() {
        val u = Color.Unspecified
        val expected = listOf(
            listOf(1, 2, "cm-highlightTab", Color.Red, u),
            listOf(3, 4, "cm-highlightSpace", Color.Red, u),
            listOf(5, 6, "cm-highlightSpace", Color.Red, u),
            listOf(6, 7, "cm-highlightSpace", Color.Red, u)
        )
        assertMarks(expected, highlightWhitespace)
    }

    @Test
    fun highlightTrailingWhitespaceMarksOnlyTheRunThatEndsALine() {
        val expected = listOf(listOf(5, 7, "cm-trailingSpace", Color.Unspecified, Color.Blue))
        assertMarks(expected, highlightTrailingWhitespace)
    }

    @Test
    fun guttersShowNumbersMarkersAndSpacers() = runComposeUiTest {
        var markedLine = 2
        var clicked = 0
        val session = show(
            "x\ny",
            gutters.of(GutterConfig(GutterType.LineNumbers)),
            gutters.of(
                GutterConfig(
                    GutterType.Custom("marks"),
                    lineMarker = { _, line -> Marker(if (line == markedLine) "M" else "") },
                    lineMarkerChange = { true },
                    lineMarkerClick = { _, line -> clicked = line; true }
                )
            ),
            gutters.of(
                GutterConfig(
                    renderEmptyElements = true,
                    initialSpacer = { Marker("S0") },
                    updateSpacer = { _, update -> Marker("S${update.state.selection.main.head}") }
                )
            ),
            gutters.of(GutterConfig(initialSpacer = { Marker("hidden") }))
        )
        onNodeWithText("2").assertExists()
        onNodeWithText("M").performClick()
        assertEquals(2, clicked)
        onAllNodesWithText("S0").assertCountEquals(2)
        onNodeWithText("hidden").assertDoesNotExist()
        markedLine = 1
        session.cursor(1)
        onAllNodesWithText("S1").assertCountEquals(2)
        onNodeWithText("M").performClick()
        assertEquals(1, clicked)
    }

    @Test
    fun scrolledAwayLinesAreEvicted() = runComposeUiTest {
        val session = show((1..100).joinToString("\n") { "line $it" })
        onNode(hasScrollToIndexAction()).performScrollToIndex(80)
        waitForIdle()
        assertEquals(null, session.coordsAtPos(0))
        val pos = session.state.doc.line(82).from + 3
        val at = session.at(pos)
        assertEquals(pos, session.posAtCoords(at.x, at.y))
    }

    @Test
    fun pluginsHearUpdatesAndAreDestroyed() = runComposeUiTest {
        class Counter : PluginValue {
            var updates = 0
            var destroyed = false
            override fun update(update: ViewUpdate) { updates++ }
            override fun destroy() { destroyed = true }
        }
        val counter = ViewPlugin.define({ Counter() })
        val session = EditorSessionImpl(EditorState.create("text", listOf(counter)))
        var shown by mutableStateOf(true)
        // Toggling shown removes EditorContent, whose disposal destroys the plugin; one dispatch
        // before that yields exactly one update.
        setContent { if (shown) EditorContent(session) }
        val value = session.plugin(counter)!!
        session.cursor(2)
        assertEquals(1, value.updates)
        shown = false
        waitForIdle()
        assertEquals(true, value.destroyed)
    }
}
