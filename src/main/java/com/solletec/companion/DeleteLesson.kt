package com.solletec.companion

@Suppress("NOTHING_TO_INLINE")
internal class DeleteLesson(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  /**
   * Throws ClassCastException when invoked if the captured screen is not LessonContent.
   */
  viewModel.deleteLesson((screen as Screen.LessonContent).lesson)
}
