/*
 * Forwards an Attempt to openAttempt on the view model bound at construction.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt

internal class OpenAttempt(
  receiver: AppViewModel,
) : (Attempt) -> Unit by receiver::openAttempt
