/*
 * No-argument callback that calls openHistory on the bound view model.
 */
package com.solletec.companion

internal class OpenHistory(
  receiver: AppViewModel,
) : () -> Unit by receiver::openHistory
