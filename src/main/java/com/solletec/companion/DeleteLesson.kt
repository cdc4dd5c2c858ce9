/*
 * No-argument callback deleting the lesson of a Screen.LessonContent.
 */
package com.solletec.companion

internal class DeleteLesson(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  viewModel.deleteLesson((screen as Screen.LessonContent).lesson)
}
