package com.fensaro.kodemirror.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import com.fensaro.kodemirror.state.Range
import com.fensaro.kodemirror.state.RangeSet
import com.fensaro.kodemirror.state.RangeValue

/** How a document range is shown: a styled mark, a line's look or a widget. */
sealed class Decoration : RangeValue() {
    class Mark(val spec: MarkDecorationSpec) : Decoration()

    class Line(val spec: LineDecorationSpec) : Decoration()

    class Widget(val spec: WidgetDecorationSpec) : Decoration()

    companion object {
        fun mark(spec: MarkDecorationSpec): Decoration = Mark(spec)
    }
}

data class MarkDecorationSpec(val style: SpanStyle? = null, val className: String? = null)

/** The background of [style] is drawn behind the line that holds the decoration's start. */
data class LineDecorationSpec(val style: SpanStyle? = null)

/** A [block] widget takes a row of its own before its line; others show inside the line. */
data class WidgetDecorationSpec(val widget: WidgetType, val block: Boolean = false)

/** The content of a widget decoration. */
abstract class WidgetType {
    @Composable
    abstract fun Content()
}

/** Decorates every match of [regexp] in the document through [decorate]. */
class MatchDecorator(
    private val regexp: Regex,
    private val decorate: (add: (Int, Int, Decoration) -> Unit, match: MatchResult, view: EditorSession) -> Unit
) {
    fun createDeco(view: EditorSession): RangeSet<Decoration> {
        val ranges = mutableListOf<Range<Decoration>>()
        for (match in regexp.findAll(view.state.doc.toString())) {
            decorate({ from, to, deco -> ranges += Range(from, to, deco) }, match, view)
        }
        return RangeSet.of(ranges)
    }
}
