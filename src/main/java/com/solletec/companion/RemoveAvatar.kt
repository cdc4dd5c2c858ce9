/*
 * No-argument callback that calls removeAvatar on the bound view model.
 */
package com.solletec.companion

internal class RemoveAvatar(
  receiver: AppViewModel,
) : () -> Unit by receiver::removeAvatar
