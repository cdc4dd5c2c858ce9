/*
 * Adapts AppViewModel.changePassword into a three-String callback bound to one view model.
 */
package com.solletec.companion

internal class ChangePassword(
  receiver: AppViewModel,
) : (String, String, String) -> Unit by receiver::changePassword
