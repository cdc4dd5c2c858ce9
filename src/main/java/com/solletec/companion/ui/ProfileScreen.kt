/*
 * Builds the account screen, plus a helper that turns an image file into a square JPEG. The screen
 * keeps the edited name and the three password fields as local Compose state. It reports every
 * action to the caller through its callbacks and makes no calls of its own. The name field starts
 * from user.name and resets when that value changes, while the password fields keep what was
 * typed. cropToSquareJpeg holds no Compose state and returns bytes, or null when the file can't be
 * read or encoded.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.solletec.companion.BuildInfo
import com.solletec.companion.net.User
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * Profile: avatar (change / remove), name (saved trimmed), read-only email, password change,
 * privacy policy, support, sign out and the app's version. Buttons are off while [loading].
 */
@Composable
fun ProfileScreen(
    user: User,
    loading: Boolean,
    onUpdate: (String) -> Unit,
    onChangePassword: (String, String, String) -> Unit,
    onPrivacy: () -> Unit,
    onSupport: () -> Unit,
    onLogout: () -> Unit,
    onUploadAvatar: () -> Unit,
    onRemoveAvatar: () -> Unit,
) {
    // Reset to the saved name whenever the user's name changes.
    val nameState = remember(user.name) { mutableStateOf(user.name) }
    // These are remembered without a key, so unlike the name they keep their text when the user
    // object changes. They are lost when the screen leaves composition.
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fallback is the name's first character in upper case. An empty name has no first
        // character, so the person emoji is used instead. CircleShape clipping makes the 96 dp
        // image round.
        IconImage(
            user.avatarUrl,
            user.name.firstOrNull()?.uppercase() ?: "👤",
            modifier = Modifier.clip(CircleShape),
            size = 96.dp,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onUploadAvatar, enabled = !loading) { Text("Change photo") }
            // Remove is offered only when there is an avatar URL; Change stays visible either way.
            if (user.avatarUrl != null) {
                TextButton(onClick = onRemoveAvatar, enabled = !loading) { Text("Remove photo") }
            }
        }

        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth()) {
            SectionLabel("Name")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The field shows nameState, and NameFieldListener receives that same holder. Save
                // passes the holder to SaveNameAction together with onUpdate, instead of passing
                // user.name.
                OutlinedTextField(
                    value = nameState.value,
                    onValueChange = NameFieldListener(nameState),
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(8.dp))
                Button(onClick = SaveNameAction(onUpdate, nameState), enabled = !loading) { Text("Save") }
            }
            Spacer(Modifier.height(12.dp))
            SectionLabel("Email")
            Text(user.email, style = MaterialTheme.typography.bodyLarge)

            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(16.dp))
            SectionLabel("Change password")
            // PasswordVisualTransformation changes only how the text is drawn; the state holds the
            // plain text.
            OutlinedTextField(
                value = currentPassword.value,
                onValueChange = CurrentPasswordListener(currentPassword),
                label = { Text("Current password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = newPassword.value,
                onValueChange = NewPasswordListener(newPassword),
                label = { Text("New password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            OutlinedTextField(
                value = confirmPassword.value,
                onValueChange = ConfirmPasswordListener(confirmPassword),
                label = { Text("Confirm new password") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            )
            Spacer(Modifier.height(8.dp))
            // All three password holders go to ChangePasswordAction together with
            // onChangePassword, which takes three strings.
            Button(
                onClick = ChangePasswordAction(onChangePassword, currentPassword, newPassword, confirmPassword),
                enabled = !loading,
            ) { Text("Change password") }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            // Like every other action here, these are disabled while loading; only sign out uses
            // the error colour.
            TextButton(onClick = onPrivacy, enabled = !loading) { Text("Privacy policy") }
            TextButton(onClick = onSupport, enabled = !loading) { Text("Support") }
            OutlinedButton(onClick = onLogout, enabled = !loading) {
                Text("Sign out", color = MaterialTheme.colorScheme.error)
            }
        }
        Spacer(Modifier.height(24.dp))
        // The version line sits outside the full-width inner column, so the outer column's
        // horizontal alignment centres it.
        Text(
            "Version " + BuildInfo.displayVersion,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Reads the image [file], crops its centred square (side = the shorter edge) and encodes it as a
 * JPEG. Null when the file is not a readable image or anything fails.
 */
fun cropToSquareJpeg(file: File): ByteArray? = try {
    // ImageIO.read returns null for a file it has no reader for, and the let then yields null.
    // Example: a 400×300 picture gives side 300, x = 50 and y = 0, so 50 pixels are cut from each
    // side. A 200×200 picture is kept whole.
    ImageIO.read(file)?.let { image ->
        val side = minOf(image.width, image.height)
        val x = (image.width - side) / 2
        val y = (image.height - side) / 2
        // JPEG has no alpha, so the square is drawn onto an RGB image first.
        val square = BufferedImage(side, side, BufferedImage.TYPE_INT_RGB)
        val g = square.createGraphics()
        try {
            g.drawImage(image.getSubimage(x, y, side, side), 0, 0, null)
        } finally {
            // dispose runs even when drawing throws, releasing the graphics context before the
            // exception reaches the outer catch.
            g.dispose()
        }
        val out = ByteArrayOutputStream()
        // ImageIO.write returns false when no JPEG writer accepts the image, which also gives null
        // rather than empty bytes.
        if (ImageIO.write(square, "jpg", out)) out.toByteArray() else null
    }
} catch (e: Exception) {
    // Any exception, including an I/O error while reading, gives null.
    null
}
