/*
 * Copies each key event's Alt state into shared state and returns false, so the event is not
 * consumed.
 */
package com.fensaro.kodemirror.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed

internal class AltKeyHandler(
    private val altPressed: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        altPressed.value = event.isAltPressed
        return false
    }
}
