/*
 * Presents one slide deck as a pager with pan and zoom. Slides are sorted once per deck, and the
 * current index, scale and offsets are Compose state. The buttons move the index, the pointer
 * handlers write the offsets and scale, and a LaunchedEffect keyed on deck and index sets the
 * transform back to identity. graphicsLayer applies the transform to the slide's content inside a
 * card.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.SlideDeck

/**
 * Shows a deck one slide at a time, in position order, with Previous and Next. Dragging pans the
 * slide and the mouse wheel zooms it; both reset when the slide changes.
 */
@Composable
fun SlidesScreen(deck: SlideDeck) {
    // Sorting is remembered per deck, so it does not rerun on every recomposition.
    val slides = remember(deck) { deck.slides.sortedBy { it.position } }
    // Returning early skips all later state, so an empty deck never reaches the slide lookup.
    if (slides.isEmpty()) {
        EmptyState("This slide deck has no slides.")
        return
    }
    // Keyed on deck, so opening a different deck starts at its first slide.
    var index by remember(deck) { mutableIntStateOf(0) }
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }
    // Runs after composition each time deck or index changes. Example: after zooming to 2× on
    // slide 3 and pressing Next, slide 4 is back at scale 1 and offset 0,0.
    LaunchedEffect(deck, index) {
        scale.floatValue = 1f
        offsetX.floatValue = 0f
        offsetY.floatValue = 0f
    }
    // Clamping to the last slide keeps the lookup in bounds even if index is past the end.
    val slide = slides[index.coerceAtMost(slides.lastIndex)]

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(deck.title, style = MaterialTheme.typography.titleMedium)
        Text(
            "Slide ${index + 1} of ${slides.size}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The card clips the zoomed content to its bounds.
        Card(Modifier.weight(1f).fillMaxWidth()) {
            // Both pointerInput handlers are keyed on Unit and never restart. They keep working
            // because they hold the remembered state holders, not their values, and padding after
            // graphicsLayer is scaled with the content.
            Column(
                Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectZoomDrag(offsetX, offsetY) }
                    .pointerInput(Unit) {
                        // Scroll events go to the listener one at a time, and all other events are
                        // ignored here. The loop ends only when the modifier leaves composition
                        // and its coroutine is cancelled.
                        val listener = ZoomScrollListener(scale)
                        awaitPointerEventScope {
                            while (true) {
                                val e = awaitPointerEvent()
                                if (e.type == PointerEventType.Scroll) listener(this, e)
                            }
                        }
                    }
                    .graphicsLayer(
                        scaleX = scale.floatValue,
                        scaleY = scale.floatValue,
                        translationX = offsetX.floatValue,
                        translationY = offsetY.floatValue,
                    )
                    .padding(24.dp),
            ) {
                Text(slide.title, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(12.dp))
                slide.bullets.forEach { b ->
                    Text("•  $b", modifier = Modifier.padding(vertical = 2.dp), style = MaterialTheme.typography.bodyLarge)
                }
                if (!slide.notes.isNullOrBlank()) {
                    Spacer(Modifier.height(16.dp))
                    Text(slide.notes, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            // Each button is disabled at its end of the deck, so these buttons keep index within
            // 0..lastIndex.
            Button(onClick = { index-- }, enabled = index > 0) { Text("Previous") }
            Spacer(Modifier.weight(1f))
            Button(onClick = { index++ }, enabled = index < slides.lastIndex) { Text("Next") }
        }
    }
}
