package com.fensaro.kodemirror.state

/** A document: its lines are numbered from 1. */
class Text(private val content: String) {
    private val lineTexts = content.split('\n')
    private val starts = lineTexts.runningFold(0) { from, text -> from + text.length + 1 }

    val lines: Int get() = lineTexts.size

    fun line(n: Int): Line = Line(n, starts[n - 1], starts[n - 1] + lineTexts[n - 1].length, lineTexts[n - 1])

    /** The line that holds [pos]; a line's end, before its break, belongs to it. */
    fun lineAt(pos: Int): Line = line(starts.indexOfLast { it <= pos } + 1)

    override fun toString(): String = content
}

/** A line of a [Text]: [to] lies before the line break. */
data class Line(val number: Int, val from: Int, val to: Int, val text: String)
