/*
 * Toggles visibility of a Screen.LessonContent lesson; the cast runs on each call.
 */
package com.solletec.companion

internal class ToggleLessonVisibility(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  viewModel.toggleLessonVisibility((screen as Screen.LessonContent).lesson)
}
