/*
 * No-argument callback toggling the pin of a Screen.LessonContent lesson.
 */
package com.solletec.companion

internal class ToggleLessonPin(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  viewModel.toggleLessonPin((screen as Screen.LessonContent).lesson)
}
