/*
 * Shows an EditorSessionImpl as a lazily composed column of rows, built from its document and all
 * plugins' decorations, with gutters, a drop cursor and hover tooltips on top. A PluginHost is
 * made per session and registered on it while shown, so dispatch can pass updates to plugins;
 * leaving composition destroys it. Line text layouts reach the session's LineLayoutCache in two
 * steps: rows park them in pendingLineLayouts, then the column's positioning pass converts each
 * into editor coordinates and stores it, which posAtCoords and coordsAtPos read.
 */
package com.fensaro.kodemirror.view

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fensaro.kodemirror.state.EditorState
import kotlin.math.roundToInt

/** Shows [session]'s document as an editor: every line with its gutters, decorations and selection. */
@Composable
fun EditorContent(session: EditorSession, modifier: Modifier = Modifier) {
    // Any EditorSession that is not an EditorSessionImpl makes this cast throw.
    val impl = session as EditorSessionImpl
    // Setting pluginHost inside remember registers the host during the first composition, before
    // rows and gutters read it; a new session gets a new host.
    val host = remember(impl) { PluginHost(impl).also { impl.pluginHost = it } }
    // On leaving composition every plugin is destroyed and the session forgets the host, so later
    // dispatches reach no plugin.
    DisposableEffect(host) {
        onDispose {
            host.destroy()
            impl.pluginHost = null
        }
    }
    // Reading the session as a Compose State subscribes this composable, so each dispatch
    // recomposes it with the new EditorState.
    val state by impl
    val columnItems = buildColumnItems(state.doc, host.decorations())
    val gutterCount = state.facet(gutters).size
    // Each gutter config takes 32dp, so two gutters make a 64dp band.
    val gutterWidth = 32.dp * gutterCount
    val theme = state.facet(editorTheme)
    val lazyState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val altPressed = remember { mutableStateOf(false) }
    var editorCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
    val pendingLineLayouts = remember(impl) { mutableMapOf<Int, PendingLineLayout>() }
    val textLayoutResults = remember(impl) { mutableMapOf<Int, TextLayoutResult>() }
    val density = LocalDensity.current
    // Rebuilt only when the lines can change, so a selection change does not cancel a running drag.
    val gestureHandler = remember(impl, state.doc, columnItems.size) {
        PointerGestureHandler(
            focusRequester, impl, lazyState, columnItems, textLayoutResults,
            gutterCount > 0, gutterWidth.value, density, altPressed
        )
    }
    val itemContent = EditorContentItem(
        columnItems, 20.dp, gutterCount > 0, impl, gutterWidth, theme, editorCoordinates,
        impl.lineLayoutCache, pendingLineLayouts, impl,
        TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp), textLayoutResults
    )
    // Restarted whenever the rows change; it emits the first visible row index paired with the
    // visible row count whenever either changes.
    LaunchedEffect(columnItems) {
        snapshotFlow { lazyState.layoutInfo.visibleItemsInfo.let { it.firstOrNull()?.index to it.size } }
            .collect(VisibleLineCollector(columnItems, impl.lineLayoutCache))
    }
    val dropPos = host[dropCursorViewPlugin]?.pos
    Box(modifier) {
        LazyColumn(
            state = lazyState,
            modifier = Modifier.fillMaxSize()
                .onGloballyPositioned { coords ->
                    editorCoordinates = coords
                    // Layouts whose row was detached meanwhile are skipped, and the map is cleared
                    // either way, so such a line waits for its row to lay out again.
                    for (p in pendingLineLayouts.values) {
                        if (!p.coords.isAttached) continue
                        // This is the row's offset from the column's origin, the coordinate space
                        // the cache and its hit tests use.
                        val pos = coords.localPositionOf(p.coords, Offset.Zero)
                        impl.lineLayoutCache.store(p.lineNumber, p.from, pos.y, pos.x, p.layout)
                    }
                    pendingLineLayouts.clear()
                }
                .pointerInput(gestureHandler, gestureHandler)
                .pointerInput(impl) { awaitPointerEventScope(hoverHandler(impl, impl)) }
                .focusRequester(focusRequester)
                .onKeyEvent(AltKeyHandler(altPressed))
                .focusable()
                .drawWithContent {
                    drawContent()
                    // Nothing is drawn without a drop position or when that position's line has no
                    // stored layout.
                    val rect = dropPos?.let { impl.coordsAtPos(it) } ?: return@drawWithContent
                    drawRect(theme[cursorColor], rect.topLeft, Size(2f, rect.height))
                }
        ) {
            items(
                columnItems.size,
                key = ItemKeyFunction({ (it as? ColumnItem.TextLine)?.lineNumber ?: it!! }, columnItems),
                contentType = ItemContentTypeFunction(DefaultItemKey, columnItems)
            ) { itemContent(this, it) }
        }
        // Each tooltip is placed at the bottom-left of its position's cursor rect, just under that
        // character; the rect is in column coordinates, which match the Box's since the column
        // fills it from the top-left.
        for (plugin in host.collectHoverPlugins()) {
            val tooltip = plugin.currentTooltip ?: continue
            val rect = impl.coordsAtPos(tooltip.pos) ?: continue
            Box(Modifier.offset { IntOffset(rect.left.roundToInt(), rect.bottom.roundToInt()) }) { tooltip.content() }
        }
    }
}

/** Draws behind the text the selection over [lineStart]..[lineEnd] and a bar for each cursor on the line. */
internal fun Modifier.drawSelectionOverlay(
    state: EditorState,
    lineStart: Int,
    lineEnd: Int,
    theme: EditorTheme,
    textLayout: TextLayoutResult?,
    tabOffsetMap: IntArray?
): Modifier = drawBehind {
    val layout = textLayout ?: return@drawBehind
    for (range in state.selection.ranges) {
        if (range.empty) {
            // lineEnd is included, so a cursor at a line's end, before its break, is drawn on that
            // line.
            if (range.head !in lineStart..lineEnd) continue
            val rect = layout.getCursorRect(tabOffsetMap.displayOffset(range.head - lineStart))
            drawRect(theme[cursorColor], rect.topLeft, Size(2f, rect.height))
        } else {
            val from = maxOf(range.from, lineStart) - lineStart
            val to = minOf(range.to, lineEnd) - lineStart
            if (from >= to) continue
            // The laid-out text has tabs expanded, so columns become display offsets first: in
            // "a\tb", column 2 is offset 4.
            val path = layout.getPathForRange(tabOffsetMap.displayOffset(from), tabOffsetMap.displayOffset(to))
            drawPath(path, theme[selectionBackground])
        }
    }
}

// The desktop has nothing to raise beyond the focus request.
internal fun platformFocusInput() {}
