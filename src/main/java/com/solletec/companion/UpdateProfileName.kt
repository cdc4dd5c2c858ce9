/*
 * Forwards a String to the bound view model's updateProfileName.
 */
package com.solletec.companion

internal class UpdateProfileName(
  receiver: AppViewModel,
) : (String) -> Unit by receiver::updateProfileName
