/*
 * Slide-deck callback that forwards its four arguments plus the lesson of a Screen.SlideDeckForm.
 */
package com.solletec.companion

internal class CreateSlideDeck(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : (List<Int>, Int, Int, Boolean) -> Unit by { fileIds: List<Int>, slideCount: Int, gradeLevel: Int, comprehensive: Boolean ->
  viewModel.createSlideDeck((screen as Screen.SlideDeckForm).lesson, fileIds, slideCount, gradeLevel, comprehensive)
}
