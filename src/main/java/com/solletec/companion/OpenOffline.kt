/*
 * No-argument callback that calls openOffline on the bound view model.
 */
package com.solletec.companion

internal class OpenOffline(
  receiver: AppViewModel,
) : () -> Unit by receiver::openOffline
