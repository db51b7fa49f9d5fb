/*
 * Turns each pointer gesture into a selection change: a press that never passes touch slop puts
 * the cursor where it landed, a drag selects from the press point to the pointer, and a drag with
 * Alt held selects the same columns on every spanned line. Alt is read from shared state on each
 * move, so the mode can switch mid-drag. The drop cursor view plugin follows the pointer during a
 * drag and is hidden when the drag ends.
 */
package com.fensaro.kodemirror.view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import com.fensaro.kodemirror.state.DocPos
import com.fensaro.kodemirror.state.EditorSelection
import com.fensaro.kodemirror.state.SelectionRange
import com.fensaro.kodemirror.state.SelectionSpec
import com.fensaro.kodemirror.state.TransactionSpec

internal class PointerGestureHandler(
    private val focusRequester: FocusRequester,
    private val session: EditorSession,
    private val lazyState: LazyListState,
    private val columnItems: List<ColumnItem>,
    private val textLayoutResults: Map<Int, TextLayoutResult>,
    private val hasGutters: Boolean,
    private val gutterWidthDp: Float,
    private val density: Density,
    private val altPressed: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            val down = awaitFirstDown()
            focusRequester.requestFocus()
            platformFocusInput()
            val dragStart = down.position
            var dragCurrent = down.position
            var isDrag = false

            // Runs only once movement passes touch slop; consuming the change claims the gesture
            // for this handler.
            val slopChange = awaitTouchSlopOrCancellation(down.id) { change: PointerInputChange, _ ->
                change.consume()
                isDrag = true
                dragCurrent = change.position
            }

            // Null means the pointer lifted or the change was consumed elsewhere before a drag
            // began.
            if (slopChange != null && isDrag) {
                // The first update uses the position where slop was passed, so the selection shows
                // without further movement.
                if (altPressed.value) {
                    handleRectangularDrag(
                        session,
                        dragStart,
                        dragCurrent
                    )
                } else {
                    handleDrag(
                        session,
                        dragStart,
                        dragCurrent
                    )
                }
                val impl = session as EditorSessionImpl
                impl.plugin(dropCursorViewPlugin)
                    ?.moveTo(impl.posAtCoords(dragCurrent.x, dragCurrent.y))
                // Each move recomputes the whole selection from the fixed dragStart, so only the
                // head follows the pointer.
                drag(slopChange.id) { change ->
                    change.consume()
                    dragCurrent = change.position
                    if (altPressed.value) {
                        handleRectangularDrag(
                            session,
                            dragStart,
                            dragCurrent
                        )
                    } else {
                        handleDrag(
                            session,
                            dragStart,
                            dragCurrent
                        )
                    }
                    impl.plugin(dropCursorViewPlugin)
                        ?.moveTo(impl.posAtCoords(dragCurrent.x, dragCurrent.y))
                }
                impl.plugin(dropCursorViewPlugin)
                    ?.moveTo(null)
            } else if (!isDrag) {
                // A press without a drag places the cursor at the pressed position.
                val impl = session as EditorSessionImpl
                val offset =
                    posFromVisibleItems(
                        down.position,
                        lazyState,
                        columnItems,
                        textLayoutResults,
                        hasGutters,
                        gutterWidthDp,
                        density
                    ) ?: impl.posAtCoords(down.position.x, down.position.y)
                // Null means neither the laid-out lines nor the session resolved the press, so
                // nothing is dispatched.
                if (offset != null) {
                    impl.dispatch(
                        TransactionSpec(
                            selection = SelectionSpec.CursorSpec(DocPos(offset))
                        )
                    )
                }
            } else {
                (session as EditorSessionImpl).plugin(dropCursorViewPlugin)
                    ?.moveTo(null)
            }
        }
    }
}

/** Selects from the document position at [start] to the one at [current]. */
private fun handleDrag(session: EditorSession, start: Offset, current: Offset) {
    // A point that maps to no position leaves the selection unchanged.
    val anchor = session.posAtCoords(start.x, start.y) ?: return
    val head = session.posAtCoords(current.x, current.y) ?: return
    (session as EditorSessionImpl).dispatch(
        TransactionSpec(selection = SelectionSpec.CursorSpec(DocPos(anchor), DocPos(head)))
    )
}

/** Selects, on each line from [start]'s to [current]'s, the columns from [start]'s to [current]'s. */
private fun handleRectangularDrag(session: EditorSession, start: Offset, current: Offset) {
    val anchor = session.posAtCoords(start.x, start.y) ?: return
    val head = session.posAtCoords(current.x, current.y) ?: return
    val doc = session.state.doc
    val anchorLine = doc.lineAt(anchor)
    val headLine = doc.lineAt(head)
    val ranges = (minOf(anchorLine.number, headLine.number)..maxOf(anchorLine.number, headLine.number)).map {
        val line = doc.line(it)
        SelectionRange(
            minOf(line.from + anchor - anchorLine.from, line.to),
            minOf(line.from + head - headLine.from, line.to)
        )
    }
    (session as EditorSessionImpl).dispatch(
        TransactionSpec(selection = SelectionSpec.EditorSelectionSpec(EditorSelection(ranges)))
    )
}

/**
 * The document position under [position] in the laid-out visible lines, or null when none is there;
 * [density] is in pixels per dp.
 */
private fun posFromVisibleItems(
    position: Offset,
    lazyState: LazyListState,
    columnItems: List<ColumnItem>,
    textLayoutResults: Map<Int, TextLayoutResult>,
    hasGutters: Boolean,
    gutterWidthDp: Float,
    density: Float
): Int? {
    // The bottom edge is exclusive: an item at offset 40 with size 20 covers y from 40 up to, but
    // not including, 60.
    val info = lazyState.layoutInfo.visibleItemsInfo
        .firstOrNull { position.y >= it.offset && position.y < it.offset + it.size } ?: return null
    // Non-text items or indexes past columnItems give null, and the caller then falls back to
    // posAtCoords.
    val line = columnItems.getOrNull(info.index) as? ColumnItem.TextLine ?: return null
    // A line without a stored layout result gives null in the same way.
    val layout = textLayoutResults[line.lineNumber] ?: return null
    // The text starts after the gutters and the line's 6dp padding.
    val textLeft = ((if (hasGutters) gutterWidthDp else 0f) + 6f) * density
    // The point moves into the line layout's own coordinates: with 40dp of gutters at 2 pixels per
    // dp, the text starts at 92 pixels, so x 100 becomes 8.
    val offset = layout.getOffsetForPosition(Offset(position.x - textLeft, position.y - info.offset))
    // The line's tabOffsetMap converts the laid-out text offset before line.from is added.
    return line.from + line.tabOffsetMap.column(offset)
}
