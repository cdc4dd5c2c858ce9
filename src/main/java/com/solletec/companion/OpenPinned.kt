/*
 * No-argument callback that calls openPinned on the bound view model.
 */
package com.solletec.companion

internal class OpenPinned(
  receiver: AppViewModel,
) : () -> Unit by receiver::openPinned
