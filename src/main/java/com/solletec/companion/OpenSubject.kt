/*
 * Forwards a Subject to openSubject on the view model bound at construction.
 */
package com.solletec.companion

import com.solletec.companion.net.Subject

internal class OpenSubject(
  receiver: AppViewModel,
) : (Subject) -> Unit by receiver::openSubject
