package com.fensaro.kodemirror.view

import androidx.compose.ui.graphics.Color
import com.fensaro.kodemirror.state.Facet

/** Values for [ThemeKey]s; a key that is not given reads as its default. */
class EditorTheme(private val values: Map<ThemeKey<*>, Any?> = emptyMap()) {
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: ThemeKey<T>): T = if (key in values) values[key] as T else key.default
}

class ThemeKey<T>(val default: T)

/** The theme of an editor: the last one given, else the defaults. */
val editorTheme: Facet<EditorTheme, EditorTheme> = Facet { it.lastOrNull() ?: EditorTheme() }

val whitespaceColor = ThemeKey(Color(0xFFB0B0B0))
val trailingWhitespaceBackground = ThemeKey(Color(0xFFFFC8C8))
val selectionBackground = ThemeKey(Color(0xFFB4D5FE))
val cursorColor = ThemeKey(Color.Black)
val activeLineGutterBackground = ThemeKey(Color(0xFFE2E2E2))
