/*
 * Picks files through FilePicker and uploads them to the lesson of a Screen.LessonContent.
 */
package com.solletec.companion

import com.solletec.companion.platform.FilePicker

internal class UploadLessonMaterials(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  val chosen = FilePicker.pickFiles()
  /**
   * An empty pick skips both the upload and the screen cast.
   */
  if (chosen.isNotEmpty()) {
    viewModel.uploadMaterials((screen as Screen.LessonContent).lesson, chosen)
  }
}
