package com.solletec.companion.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solletec.companion.net.AnimatedIcon
import com.solletec.companion.net.IconCache
import com.solletec.companion.net.ImageLoader
import com.solletec.companion.net.Session
import kotlinx.coroutines.delay

/** The server's origin, read once; icon URLs are re-based onto it. */
private val baseUrl by lazy { Session().baseUrl }

/**
 * An icon loaded from [url] through [IconCache]. Shows the [fallback] emoji while there is no
 * icon or when loading fails; an animated icon cycles its frames with their durations.
 */
@Composable
fun IconImage(url: String?, fallback: String, modifier: Modifier = Modifier, size: Dp = 40.dp) {
    var icon by remember(url) { mutableStateOf<AnimatedIcon?>(null) }
    LaunchedEffect(url) {
        if (url != null) icon = IconCache.load(ImageLoader.rebase(url, baseUrl) ?: url)
    }
    val current = icon
    Box(modifier.size(size), contentAlignment = Alignment.Center) {
        when {
            current == null || current.frames.isEmpty() ->
                Text(fallback, fontSize = (size.value * 0.6f).sp)
            current.isAnimated -> {
                var frame by remember(current) { mutableIntStateOf(0) }
                LaunchedEffect(current) {
                    while (true) {
                        delay(current.durations[frame].toLong())
                        frame = (frame + 1) % current.frames.size
                    }
                }
                Image(bitmap = current.frames[frame], contentDescription = null, modifier = Modifier.size(size))
            }
            else -> Image(bitmap = current.first, contentDescription = null, modifier = Modifier.size(size))
        }
    }
}
