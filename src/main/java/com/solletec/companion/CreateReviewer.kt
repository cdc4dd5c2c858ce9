/*
 * Reviewer-creation callback that forwards its five arguments plus the lesson of a
 * Screen.ReviewerForm, cast when invoked.
 */
package com.solletec.companion

internal class CreateReviewer(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : (List<Int>, Map<String, Int>, Int, Boolean, Boolean) -> Unit by { fileIds: List<Int>, counts: Map<String, Int>, gradeLevel: Int, autoGenerate: Boolean, comprehensive: Boolean ->
  viewModel.createReviewer((screen as Screen.ReviewerForm).lesson, fileIds, counts, gradeLevel, autoGenerate, comprehensive)
}
