/*
 * Forwards a Lesson to openLesson on the view model bound at construction.
 */
package com.solletec.companion

import com.solletec.companion.net.Lesson

internal class OpenLesson(
  receiver: AppViewModel,
) : (Lesson) -> Unit by receiver::openLesson
