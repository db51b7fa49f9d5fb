package com.fensaro.kodemirror.state

/** A value that can be attached to a document range, such as a decoration. */
abstract class RangeValue

/** [value] over the document positions [from] to [to]. */
data class Range<T : RangeValue>(val from: Int, val to: Int, val value: T)

/** A set of ranges, sorted by their start. */
class RangeSet<T : RangeValue> private constructor(val ranges: List<Range<T>>) {
    companion object {
        fun <T : RangeValue> empty(): RangeSet<T> = RangeSet(emptyList())

        fun <T : RangeValue> of(ranges: List<Range<T>>): RangeSet<T> = RangeSet(ranges.sortedBy { it.from })
    }
}
