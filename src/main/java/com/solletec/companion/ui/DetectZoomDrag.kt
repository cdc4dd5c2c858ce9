package com.solletec.companion.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/** Accumulates drag deltas into both offset states. */
internal suspend fun PointerInputScope.detectZoomDrag(
    offsetXState: MutableFloatState,
    offsetYState: MutableFloatState,
) = detectDragGestures(onDrag = DragDeltaListener(offsetXState, offsetYState))
