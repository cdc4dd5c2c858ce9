/*
 * No-argument callback submitting the reviewer of a Screen.Take.
 */
package com.solletec.companion

internal class SubmitTake(
  private val viewModel: AppViewModel,
  private val screen: Screen,
) : () -> Unit by {
  viewModel.submit((screen as Screen.Take).reviewer)
}
