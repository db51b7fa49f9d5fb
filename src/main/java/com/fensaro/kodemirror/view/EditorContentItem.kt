/*
 * Renders one item of a lazy editor column as either a text line or a block widget. A text line
 * becomes a fixed-height Row with an optional gutter, then a Box that paints decoration
 * backgrounds and the selection overlay behind the text and inline widgets. One remembered
 * textLayout state links the parts: the position handler and the text-layout handler both receive
 * it, and the selection overlay reads its current value. These handlers also get the caller's
 * layout cache and maps.
 */
package com.fensaro.kodemirror.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Content of a single LazyColumn item: either a text line or a block widget.
 * Extracted from [EditorContent]'s itemContent lambda.
 */
internal class EditorContentItem(
  private val items: List<ColumnItem>,
  private val lineHeightDp: Dp,
  private val hasGutters: Boolean,
  private val session: EditorSession,
  private val gutterWidthDp: Dp,
  private val theme: EditorTheme,
  private val editorCoordinates: LayoutCoordinates?,
  private val lineLayoutCache: LineLayoutCache,
  private val pendingLineLayouts: MutableMap<Int, PendingLineLayout>,
  private val stateDelegate: EditorSessionImpl,
  private val contentStyle: TextStyle,
  private val textLayoutResults: MutableMap<Int, TextLayoutResult>
) {

  /**
   * Called once per visible item by the lazy list; index must be within items, or the lookup
   * throws.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    when (val item = items[index]) {
      is ColumnItem.TextLine -> {
        // Copied into locals so they can serve as remember keys below; when this slot shows a
        // different line, the listeners are rebuilt instead of writing results under the old line
        // number.
        val capturedLineNum = item.lineNumber
        val capturedFrom = item.from
        // Remembered without keys, so it survives recomposition of this item; it stays null until
        // the first text layout completes, so the first overlay pass gets no layout.
        val textLayout = remember { mutableStateOf<TextLayoutResult?>(null) }

        val baseModifier = Modifier.fillMaxWidth().height(lineHeightDp)

        // Add line decoration backgrounds
        val decoModifier = item.lineDecorations.fold(
          Modifier.padding(start = 6.dp, end = 2.dp)
        ) { mod, deco ->
          val bg = deco.spec.style?.background
          // Backgrounds go on in decoration order after the padding, so each fills the area inside
          // that padding. With decorations A then B, the chain is padding, background(A),
          // background(B), and B paints over A.
          if (bg != null && bg != Color.Unspecified) mod.background(bg) else mod
        }

        Row(
          modifier = baseModifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          if (hasGutters) {
            GutterView(
              session = session,
              lineNumber = item.lineNumber,
              modifier = Modifier.width(gutterWidthDp)
            )
          }

          // EditorSessionImpl acts as a property delegate, so its value is read here during
          // composition.
          val state by stateDelegate
          val drawModifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .then(decoModifier)
            .drawSelectionOverlay(
              state = state,
              lineStart = item.from,
              lineEnd = item.to,
              theme = theme,
              textLayout = textLayout.value,
              tabOffsetMap = item.tabOffsetMap
            )

          // Keyed on every input the handler captures. A change to any of them builds a new
          // handler rather than leaving it with stale references.
          val positionListener = remember(
            editorCoordinates,
            lineLayoutCache,
            capturedLineNum,
            capturedFrom,
            pendingLineLayouts
          ) {
            LineLayoutPositionHandler(
              editorCoordinates = editorCoordinates,
              lineLayoutCache = lineLayoutCache,
              capturedLineNum = capturedLineNum,
              capturedFrom = capturedFrom,
              pendingLineLayouts = pendingLineLayouts,
              textLayout = textLayout
            )
          }

          Box(
            modifier = drawModifier.onGloballyPositioned(positionListener)
          ) {
            // textLayout is not a key because the remembered state object is the same one on every
            // recomposition.
            val textLayoutListener = remember(textLayoutResults, capturedLineNum) {
              TextLayoutResultHandler(
                textLayoutResults = textLayoutResults,
                capturedLineNum = capturedLineNum,
                textLayout = textLayout
              )
            }
            BasicText(
              text = item.content,
              style = contentStyle,
              onTextLayout = textLayoutListener
            )
            // Render inline widgets inside the line's box
            for (iw in item.inlineWidgets) {
              // Widgets draw inside the same Box as the text, stacked at its origin, since a Box
              // does not arrange its children.
              iw.spec.widget.Content()
            }
          }
        }
      }

      is ColumnItem.BlockWidgetItem -> {
        // Block widgets get no gutter, fixed height, decorations or selection overlay.
        item.widget.spec.widget.Content()
      }
    }
  }
}
