/*
 * No-argument callback opening the slide-deck form for a Screen.LessonContent lesson.
 */
package com.solletec.companion

internal class OpenSlideDeckForm(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  viewModel.openSlideDeckForm((screen as Screen.LessonContent).lesson)
}
