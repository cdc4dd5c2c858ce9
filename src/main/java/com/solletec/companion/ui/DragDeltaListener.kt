/*
 * Adds each drag step's x and y movement to two float states, so they hold the running pan offset.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

/** Accumulates the drag delta into both offset states. */
internal class DragDeltaListener(
    private val offsetXState: MutableFloatState,
    private val offsetYState: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
    override operator fun invoke(change: PointerInputChange, drag: Offset) {
        // Deltas add up with no limit; for example, 10 plus a drag.x of -3 gives 7.
        offsetXState.floatValue = offsetXState.floatValue + drag.x
        offsetYState.floatValue = offsetYState.floatValue + drag.y
    }
}
