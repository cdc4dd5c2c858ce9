/*
 * Forwards an Int and a String to the bound view model's setAnswer.
 */
package com.solletec.companion

internal class SetAnswer(
  receiver: AppViewModel,
) : (Int, String) -> Unit by receiver::setAnswer
