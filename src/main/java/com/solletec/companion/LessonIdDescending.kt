package com.solletec.companion

import com.solletec.companion.net.Lesson

/** Orders lessons by id, highest first. */
class LessonIdDescending : Comparator<Lesson> {
    /**
     * Arguments are swapped, so ids 3 and 7 sort as 7, 3.
     */
    override fun compare(a: Lesson, b: Lesson): Int = compareValues(b.id, a.id)
}
