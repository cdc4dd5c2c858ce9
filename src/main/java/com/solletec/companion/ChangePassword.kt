package com.solletec.companion

/**
 * All three strings pass through to changePassword in the same order.
 */
@Suppress("NOTHING_TO_INLINE")
internal class ChangePassword(
  receiver: AppViewModel,
) : (String, String, String) -> Unit by receiver::changePassword
