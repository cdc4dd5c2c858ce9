/*
 * Multiplies a zoom factor on each scroll event and keeps it between 1 and 5.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

/** Scrolling down zooms out (×0.9), scrolling up zooms in (×1.1). */
internal class ZoomScrollListener(
    private val scaleState: MutableFloatState,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override operator fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        val dy = event.changes.first().scrollDelta.y
        // A zero delta counts as scrolling up; for example, 4.8 × 1.1 = 5.28 clamps to 5, and 1.05
        // × 0.9 clamps to 1.
        scaleState.floatValue =
            (scaleState.floatValue * if (dy > 0) 0.9f else 1.1f).coerceIn(1f, 5f)
    }
}
