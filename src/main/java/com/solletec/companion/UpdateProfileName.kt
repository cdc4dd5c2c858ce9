package com.solletec.companion

/**
 * The name string is forwarded unmodified to the bound receiver's updateProfileName.
 */
@Suppress("NOTHING_TO_INLINE")
internal class UpdateProfileName(
  receiver: AppViewModel,
) : (String) -> Unit by receiver::updateProfileName
