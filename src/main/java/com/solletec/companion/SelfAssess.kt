/*
 * Forwards an Int and a Boolean to the bound view model's selfAssess.
 */
package com.solletec.companion

internal class SelfAssess(
  receiver: AppViewModel,
) : (Int, Boolean) -> Unit by receiver::selfAssess
