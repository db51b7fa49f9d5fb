package com.fensaro.kodemirror.view

import androidx.compose.ui.text.AnnotatedString
import com.fensaro.kodemirror.state.RangeSet
import com.fensaro.kodemirror.state.Text

/** A row of the editor's list. */
internal sealed class ColumnItem {
    /** [tabOffsetMap] gives each column's offset in [content], where tabs are expanded; null without tabs. */
    class TextLine(
        val lineNumber: Int,
        val from: Int,
        val to: Int,
        val content: AnnotatedString,
        val lineDecorations: List<Decoration.Line>,
        val inlineWidgets: List<Decoration.Widget>,
        val tabOffsetMap: IntArray?
    ) : ColumnItem()

    class BlockWidgetItem(val widget: Decoration.Widget) : ColumnItem()
}

/** Display offsets of each column of [text] with tabs expanded to the next multiple of 4, or null without tabs. */
internal fun tabOffsetMap(text: String): IntArray? {
    if ('\t' !in text) return null
    val map = IntArray(text.length + 1)
    for (i in text.indices) map[i + 1] = if (text[i] == '\t') (map[i] / 4 + 1) * 4 else map[i] + 1
    return map
}

internal fun IntArray?.displayOffset(column: Int): Int = this?.get(column) ?: column

internal fun IntArray?.column(displayOffset: Int): Int = this?.indexOfLast { it <= displayOffset } ?: displayOffset

internal fun buildColumnItems(doc: Text, decorations: RangeSet<Decoration>): List<ColumnItem> {
    val items = mutableListOf<ColumnItem>()
    for (n in 1..doc.lines) {
        val line = doc.line(n)
        val map = tabOffsetMap(line.text)
        val starting = decorations.ranges.filter { it.from in line.from..line.to }.map { it.value }
        val (blocks, inlineWidgets) = starting.filterIsInstance<Decoration.Widget>().partition { it.spec.block }
        blocks.forEach { items += ColumnItem.BlockWidgetItem(it) }
        val shown = if (map == null) line.text else line.text.indices.joinToString("") {
            if (line.text[it] == '\t') " ".repeat(map[it + 1] - map[it]) else line.text[it].toString()
        }
        // Skia paints no background under a line's trailing spaces, so they show as no-break spaces.
        val content = AnnotatedString.Builder(shown.trimEnd(' ').padEnd(shown.length, '\u00A0'))
        for (range in decorations.ranges) {
            val style = (range.value as? Decoration.Mark)?.spec?.style ?: continue
            val from = maxOf(range.from, line.from) - line.from
            val to = minOf(range.to, line.to) - line.from
            if (from < to) content.addStyle(style, map.displayOffset(from), map.displayOffset(to))
        }
        items += ColumnItem.TextLine(
            n, line.from, line.to, content.toAnnotatedString(),
            starting.filterIsInstance<Decoration.Line>(), inlineWidgets, map
        )
    }
    return items
}
