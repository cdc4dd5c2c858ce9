package com.solletec.companion.platform

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

/** Native OS file dialogs via AWT FileDialog. */
object FilePicker {
    /** Pick one or more lesson materials; files that can't be read are skipped. */
    fun pickFiles(): List<Pair<String, ByteArray>> {
        val chosen = open("Add lesson materials", multiple = true, extensions = null)
        // A file that fails to read is dropped, so the result can be shorter than the selection.
        return chosen.mapNotNull { f -> runCatching { f.readBytes() }.getOrNull()?.let { f.name to it } }
    }

    /** Pick a single profile picture (image files only). */
    fun pickImage(): File? =
        open("Choose a profile picture", multiple = false, extensions = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")).firstOrNull()

    private fun open(title: String, multiple: Boolean, extensions: Set<String>?): List<File> {
        val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply {
            isMultipleMode = multiple
            if (extensions != null) {
                // Compares lowercased extensions; a name without a dot yields an empty extension
                // and is hidden.
                filenameFilter = java.io.FilenameFilter { _, name ->
                    extensions.contains(name.substringAfterLast('.', "").lowercase())
                }
            }
        }
        dialog.isVisible = true // modal, blocks until the user picks or cancels
        // A cancelled dialog yields an empty list.
        return dialog.files?.toList().orEmpty()
    }
}
