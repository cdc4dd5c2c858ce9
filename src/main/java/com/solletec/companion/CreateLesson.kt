/*
 * Lesson-creation callback that adds the subject of a Screen.LessonForm, cast on each call.
 */
package com.solletec.companion

internal class CreateLesson(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : (String, Int?, Int?) -> Unit by { title: String, gradeLevelId: Int?, termId: Int? ->
  viewModel.createLesson((screen as Screen.LessonForm).subject, title, gradeLevelId, termId)
}
