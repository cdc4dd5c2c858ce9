/*
 * Forwards an Attempt to the bound view model's openAttempt, like OpenAttempt.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt

internal class OpenAttemptFromList(
  receiver: AppViewModel,
) : (Attempt) -> Unit by receiver::openAttempt
