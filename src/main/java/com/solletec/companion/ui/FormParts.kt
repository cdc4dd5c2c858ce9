/*
 * Provides two small stateless form pieces: a heading with bottom spacing, and a rounded,
 * clickable chip whose colours follow its selected flag. The caller holds the selection and flips
 * it in onClick.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A small heading above one group of a form's fields. */
@Composable
fun SectionLabel(text: String) {
    Text(text, modifier = Modifier.padding(bottom = 8.dp), style = MaterialTheme.typography.titleSmall)
}

/** A compact selectable chip: the primary container when selected, the surface variant otherwise. */
@Composable
fun FilterChipLike(text: String, selected: Boolean, onClick: () -> Unit) {
    val colors = MaterialTheme.colorScheme
    // clickable sits on the Surface's own modifier, so the whole rounded area, padding included,
    // takes the tap.
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (selected) colors.primaryContainer else colors.surfaceVariant,
        contentColor = if (selected) colors.onPrimaryContainer else colors.onSurfaceVariant,
        modifier = Modifier.clickable(onClick = onClick),
    ) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
