/*
 * No-argument callback opening the reviewer form for a Screen.LessonContent lesson.
 */
package com.solletec.companion

internal class OpenReviewerForm(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  viewModel.openReviewerForm((screen as Screen.LessonContent).lesson)
}
