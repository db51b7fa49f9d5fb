/*
 * Builds two extensions that mark whitespace in theme colors: one marks every space or tab, the
 * other marks runs of spaces and tabs that end a line. Each pairs a MatchDecorator, which turns
 * regex matches into mark decorations, with a WhitespacePlugin that holds the resulting set and
 * rebuilds it on every view update; the view reads the plugin's decorations, falling back to an
 * empty set while none exist.
 */
package com.fensaro.kodemirror.view

import androidx.compose.ui.text.SpanStyle
import com.fensaro.kodemirror.state.Extension
import com.fensaro.kodemirror.state.RangeSet

/**
 * Extension that highlights spaces and tabs.
 */
val highlightWhitespace: Extension = run {
    val matchDecorator = MatchDecorator(
        Regex("[ \t]"),
        { add, match, view ->
            val theme = view.state.facet(editorTheme)
            val color = theme.get(whitespaceColor)
            val deco = Decoration.mark(
                MarkDecorationSpec(
                    style = SpanStyle(color = color),
                    className = if (match.value == "\t") {
                        "cm-highlightTab"
                    } else {
                        "cm-highlightSpace"
                    }
                )
            )
            // match.range is inclusive, so last + 1 gives the exclusive end; a tab at offset 4
            // becomes the range 4 to 5.
            add(match.range.first, match.range.last + 1, deco)
        }
    )

    ViewPlugin.define(
        { view -> WhitespacePlugin(view, matchDecorator) }
    ) {
        copy(decorations = { plugin -> plugin.decos ?: RangeSet.empty() })
    }.asExtension()
}

/**
 * Extension that highlights trailing whitespace at the end of lines.
 */
val highlightTrailingWhitespace: Extension = run {
    // MULTILINE makes $ match before each line break, so only spaces and tabs directly before a
    // line end or the document end match.
    val matchDecorator = MatchDecorator(
        Regex("[ \t]+$", RegexOption.MULTILINE),
        { add, match, view ->
            val theme = view.state.facet(editorTheme)
            val bg = theme.get(trailingWhitespaceBackground)
            val deco = Decoration.mark(MarkDecorationSpec(
                style = SpanStyle(background = bg),
                className = "cm-trailingSpace"
            ))
            add(match.range.first, match.range.last + 1, deco)
        }
    )

    ViewPlugin.define(
        { view -> WhitespacePlugin(view, matchDecorator) }
    ) {
        copy(decorations = { plugin -> plugin.decos ?: RangeSet.empty() })
    }.asExtension()
}

/** Holds [matchDecorator]'s decorations, made again on each update so marks follow the theme. */
private class WhitespacePlugin(
    private val view: EditorSession,
    private val matchDecorator: MatchDecorator
) : PluginValue {
    var decos: RangeSet<Decoration>? = matchDecorator.createDeco(view)

    override fun update(update: ViewUpdate) {
        decos = matchDecorator.createDeco(view)
    }
}
