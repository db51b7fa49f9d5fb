package com.fensaro.kodemirror.view

/**
 * Configuration for a single gutter.
 *
 * @param type Identifies the kind of gutter. See [GutterType].
 * @param lineMarker Optional supplier of a [GutterMarker] for a single line.
 * @param lineMarkerChange Optional check called with a view update, telling
 *   whether the line markers changed.
 * @param lineMarkerClick Optional handler invoked when a line marker is
 *   clicked.
 * @param renderEmptyElements When true, renders an element in the gutter even
 *   when no line number or marker is present.
 * @param initialSpacer Creates the initial spacer marker for the gutter.
 * @param updateSpacer Updates an existing spacer marker on a view update.
 */
data class GutterConfig(
    val type: GutterType? = null,
    val lineMarker: ((EditorSession, Int) -> GutterMarker)? = null,
    val lineMarkerChange: ((ViewUpdate) -> Boolean)? = null,
    val lineMarkerClick: ((EditorSession, Int) -> Boolean)? = null,
    val renderEmptyElements: Boolean = false,
    val initialSpacer: ((EditorSession) -> GutterMarker)? = null,
    val updateSpacer: ((GutterMarker, ViewUpdate) -> GutterMarker)? = null
)
