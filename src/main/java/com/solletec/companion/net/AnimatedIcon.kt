/*
 * Pairs decoded frames with their durations, and treats a single frame as static.
 */
package com.solletec.companion.net

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Decoded animation frames + per-frame duration.
 */
class AnimatedIcon(val frames: List<ImageBitmap>, val durations: List<Int>) {
    val isAnimated: Boolean get() = frames.size > 1
    /**
     * Throws when the frames list is empty.
     */
    val first: ImageBitmap get() = frames.first()
}
