package com.solletec.companion

import com.solletec.companion.platform.FilePicker
import com.solletec.companion.ui.cropToSquareJpeg

/**
 * A null pick skips both cropping and the upload, so nothing is sent.
 */
internal class UploadAvatar(
  private val viewModel: AppViewModel,
) : () -> Unit by {
  // The picked image is cropped to a square JPEG before it is uploaded.
  FilePicker.pickImage()?.let { cropToSquareJpeg(it) }?.let(viewModel::uploadAvatar)
}
