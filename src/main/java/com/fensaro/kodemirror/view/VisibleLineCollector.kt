/*
 * Maps each (start index, count) pair to the line numbers of text-line items in that column slice,
 * passing them to cache eviction.
 */
package com.fensaro.kodemirror.view

import kotlinx.coroutines.flow.FlowCollector

/** Collects visible line numbers and evicts stale cache entries. */
internal class VisibleLineCollector(
    private val columnItems: List<ColumnItem>,
    private val lineLayoutCache: LineLayoutCache
) : FlowCollector<Pair<Int?, Int>> {
    override suspend fun emit(value: Pair<Int?, Int>) {
        val startIdx = value.first ?: 0
        val count = value.second
        // Null start means 0, and count is at least 1: (null, 0) looks only at item 0.
        val visibleLineNumbers = columnItems
            .drop(startIdx)
            .take(count.coerceAtLeast(1))
            .filterIsInstance<ColumnItem.TextLine>()
            .map { it.lineNumber }
            .toSet()
        if (visibleLineNumbers.isNotEmpty()) {
            lineLayoutCache.evict(visibleLineNumbers)
        }
    }
}
