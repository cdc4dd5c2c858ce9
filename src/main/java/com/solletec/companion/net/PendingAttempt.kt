/*
 * Groups one attempt's reviewer, answers and user into a value whose equality compares all six
 * properties.
 */
package com.solletec.companion.net

data class PendingAttempt(
    val id: String,
    val reviewerId: Int,
    val reviewerTitle: String,
    val answers: Map<Int, String>,
    val takenAt: Long,
    val userId: Int,
)
