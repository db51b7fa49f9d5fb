package com.fensaro.kodemirror.view

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitTouchSlopOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Density
import com.fensaro.kodemirror.state.DocPos
import com.fensaro.kodemirror.state.SelectionSpec
import com.fensaro.kodemirror.state.TransactionSpec

private class PointerGestureHandler(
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
            // Focus is taken on every press, before any selection change, so later key input
            // reaches the editor.
            focusRequester.requestFocus()
            platformFocusInput()
            var dragStart = down.position
            var dragCurrent = down.position
            var isDrag = false

            // The callback runs once movement passes touch slop; consuming the change keeps parent
            // scrollers from also handling it.
            val slopChange = awaitTouchSlopOrCancellation(down.id) { change: PointerInputChange, _ ->
                change.consume()
                isDrag = true
                dragCurrent = change.position
            }

            // slopChange is null when the gesture ends or is cancelled before crossing slop.
            if (slopChange != null && isDrag) {
                dragStart = down.position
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
                // Requires an EditorSessionImpl; the cast throws ClassCastException for any other
                // session.
                val impl = session as EditorSessionImpl
                // The drop cursor moves only when that plugin is installed.
                impl.plugin(dropCursorViewPlugin)
                    ?.moveTo(impl.posAtCoords(dragCurrent.x, dragCurrent.y))
                // Runs until the pointer lifts or the gesture is cancelled; each move recomputes
                // the selection from the original press point.
                drag(slopChange.id) { change ->
                    change.consume()
                    dragCurrent = change.position
                    // Alt is re-read on every move, so pressing or releasing it mid-drag switches
                    // between rectangular and normal selection.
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
                // Hide the drop cursor once the drag is over.
                impl.plugin(dropCursorViewPlugin)
                    ?.moveTo(null)
            } else if (!isDrag) {
                // A press without a drag places the cursor at the pressed position.
                val impl = session as EditorSessionImpl
                // Visible laid-out lines are tried first, then posAtCoords; if both give null the
                // press changes nothing.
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
