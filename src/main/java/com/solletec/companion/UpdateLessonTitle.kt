/*
 * Renames the lesson of a Screen.LessonContent to the String the callback receives.
 */
package com.solletec.companion

internal class UpdateLessonTitle(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : (String) -> Unit by { newTitle: String ->
  viewModel.updateLessonTitle((screen as Screen.LessonContent).lesson, newTitle)
}
