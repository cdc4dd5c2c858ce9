package com.solletec.companion

import com.solletec.companion.net.Subject

/**
 * The bound method reference forwards the subject directly to the receiver's openSubject.
 */
@Suppress("NOTHING_TO_INLINE")
internal class OpenSubject(
  receiver: AppViewModel,
) : (Subject) -> Unit by receiver::openSubject
