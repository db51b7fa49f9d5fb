package com.fensaro.kodemirror.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Where a drag would drop: [EditorContent] draws a cursor at [pos] while it is set. */
class DropCursorPlugin : PluginValue {
    var pos by mutableStateOf<Int?>(null)
        private set

    fun moveTo(pos: Int?) {
        this.pos = pos
    }
}

val dropCursorViewPlugin: ViewPlugin<DropCursorPlugin> = ViewPlugin.define({ DropCursorPlugin() })
