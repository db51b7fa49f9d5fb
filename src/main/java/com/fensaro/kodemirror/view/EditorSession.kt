package com.fensaro.kodemirror.view

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import com.fensaro.kodemirror.state.EditorState
import com.fensaro.kodemirror.state.Text
import com.fensaro.kodemirror.state.TransactionSpec

/** What plugins and handlers see of an editor: its state and the document position at a point. */
interface EditorSession {
    val state: EditorState

    /** The document position at [x], [y] from the editor's origin, or null where no line is laid out. */
    fun posAtCoords(x: Float, y: Float): Int?
}

/**
 * The session that [EditorContent] shows. It is a Compose [State] of its [EditorState], so
 * composables that read it recompose on [dispatch].
 */
class EditorSessionImpl(state: EditorState) : EditorSession, State<EditorState> {
    override var value: EditorState by mutableStateOf(state)
        private set
    override val state: EditorState get() = value

    internal val lineLayoutCache = LineLayoutCache()

    /** Set by [EditorContent] while it shows this session. */
    internal var pluginHost: PluginHost? = null

    fun <V : PluginValue> plugin(vp: ViewPlugin<V>): V? = pluginHost?.get(vp)

    fun dispatch(spec: TransactionSpec) {
        val old = value
        value = old.update(spec)
        pluginHost?.update(ViewUpdate(this, old, value))
    }

    override fun posAtCoords(x: Float, y: Float): Int? = lineLayoutCache.posAt(x, y, state.doc)

    /** The cursor rect at [pos] in editor coordinates, or null when its line is not laid out. */
    internal fun coordsAtPos(pos: Int): Rect? = lineLayoutCache.coordsAt(pos, state.doc)
}

/** Text layouts of the shown lines by line number, with their offsets from the editor's origin. */
internal class LineLayoutCache {
    private class Entry(val from: Int, val y: Float, val x: Float, val layout: TextLayoutResult)

    private val entries = mutableMapOf<Int, Entry>()

    fun store(lineNumber: Int, from: Int, y: Float, x: Float, layout: TextLayoutResult) {
        entries[lineNumber] = Entry(from, y, x, layout)
    }

    fun evict(visible: Set<Int>) {
        entries.keys.retainAll(visible)
    }

    fun posAt(x: Float, y: Float, doc: Text): Int? {
        val (lineNumber, e) = entries.entries.filter { it.value.y <= y }.maxByOrNull { it.value.y } ?: return null
        // Below the nearest line's text is off the text.
        if (y >= e.y + e.layout.size.height) return null
        val offset = e.layout.getOffsetForPosition(Offset(x - e.x, y - e.y))
        return e.from + tabOffsetMap(doc.line(lineNumber).text).column(offset)
    }

    fun coordsAt(pos: Int, doc: Text): Rect? {
        val line = doc.lineAt(pos)
        val e = entries[line.number] ?: return null
        return e.layout.getCursorRect(tabOffsetMap(line.text).displayOffset(pos - line.from)).translate(e.x, e.y)
    }
}

/** A line laid out before the editor was attached, kept until it can be positioned. */
internal data class PendingLineLayout(
    val lineNumber: Int,
    val from: Int,
    val coords: LayoutCoordinates,
    val layout: TextLayoutResult
)
