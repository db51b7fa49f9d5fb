package com.fensaro.kodemirror.state

/** A document position. */
@JvmInline
value class DocPos(val value: Int)

/** A selected range: [head] moves, [anchor] stays. */
data class SelectionRange(val anchor: Int, val head: Int) {
    val from: Int get() = minOf(anchor, head)
    val to: Int get() = maxOf(anchor, head)
    val empty: Boolean get() = anchor == head
}

/** One or more selected ranges, of which [main] is the primary one. */
data class EditorSelection(val ranges: List<SelectionRange>, val mainIndex: Int = 0) {
    val main: SelectionRange get() = ranges[mainIndex]
}

/** A selection that a transaction sets. */
sealed class SelectionSpec {
    data class CursorSpec(val anchor: DocPos, val head: DocPos = anchor) : SelectionSpec()

    data class EditorSelectionSpec(val selection: EditorSelection) : SelectionSpec()
}

/** A change to a state: here, its selection. */
data class TransactionSpec(val selection: SelectionSpec? = null)

/** An immutable editor state: the document, the selection and the extensions that configure it. */
class EditorState(val doc: Text, val selection: EditorSelection, val extensions: List<Extension>) {
    fun <Input, Output> facet(f: Facet<Input, Output>): Output = f.compute(extensions)

    fun update(spec: TransactionSpec): EditorState {
        val selection = when (val s = spec.selection) {
            is SelectionSpec.CursorSpec -> EditorSelection(listOf(SelectionRange(s.anchor.value, s.head.value)))
            is SelectionSpec.EditorSelectionSpec -> s.selection
            null -> selection
        }
        return EditorState(doc, selection, extensions)
    }

    companion object {
        fun create(doc: String, extensions: List<Extension> = emptyList()): EditorState =
            EditorState(Text(doc), EditorSelection(listOf(SelectionRange(0, 0))), extensions)
    }
}
