package com.fensaro.kodemirror.view

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import com.fensaro.kodemirror.state.EditorState
import com.fensaro.kodemirror.state.Extension
import com.fensaro.kodemirror.state.RangeSet

/** A view plugin's instance for one editor. */
interface PluginValue {
    fun update(update: ViewUpdate) {}

    fun destroy() {}
}

/** A change of a session's state from [startState] to [state]. */
class ViewUpdate(val session: EditorSession, val startState: EditorState, val state: EditorState)

/** What a view plugin gives beside its value. */
data class PluginSpec<V>(val decorations: ((V) -> RangeSet<Decoration>)? = null)

/** An extension that creates a [PluginValue] for each editor that shows a state holding it. */
class ViewPlugin<V : PluginValue> private constructor(
    internal val create: (EditorSession) -> V,
    private val spec: PluginSpec<V>
) : Extension {
    @Suppress("UNCHECKED_CAST")
    internal fun decorations(value: PluginValue): RangeSet<Decoration> =
        spec.decorations?.invoke(value as V) ?: RangeSet.empty()

    fun asExtension(): Extension = this

    companion object {
        fun <V : PluginValue> define(
            create: (EditorSession) -> V,
            spec: PluginSpec<V>.() -> PluginSpec<V> = { this }
        ): ViewPlugin<V> = ViewPlugin(create, PluginSpec<V>().spec())
    }
}

/** The plugin values and gutter state of one shown session. */
internal class PluginHost(session: EditorSession) {
    private val values = session.state.extensions.filterIsInstance<ViewPlugin<*>>().associateWith { it.create(session) }
    private val gutterConfigs = session.state.facet(gutters)

    val spacers = gutterConfigs.map { it.initialSpacer?.invoke(session) }.toMutableStateList()

    /** Raised when a gutter's lineMarkerChange says its markers changed. */
    var markerVersion by mutableIntStateOf(0)
        private set

    @Suppress("UNCHECKED_CAST")
    operator fun <V : PluginValue> get(vp: ViewPlugin<V>): V? = values[vp] as V?

    fun decorations(): RangeSet<Decoration> = RangeSet.of(values.flatMap { (vp, v) -> vp.decorations(v).ranges })

    fun collectHoverPlugins(): List<HoverTooltipPlugin> = values.values.filterIsInstance<HoverTooltipPlugin>()

    fun update(update: ViewUpdate) {
        values.values.forEach { it.update(update) }
        gutterConfigs.forEachIndexed { i, config ->
            val spacer = spacers[i]
            if (spacer != null && config.updateSpacer != null) spacers[i] = config.updateSpacer.invoke(spacer, update)
        }
        if (gutterConfigs.any { it.lineMarkerChange?.invoke(update) == true }) markerVersion++
    }

    fun destroy() {
        values.values.forEach { it.destroy() }
    }
}
