package com.solletec.companion

/**
 * No-argument callback that calls openProfile on the bound view model.
 */
internal class OpenProfile(
  receiver: AppViewModel,
) : () -> Unit by receiver::openProfile
