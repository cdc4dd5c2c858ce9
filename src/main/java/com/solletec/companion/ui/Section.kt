package com.solletec.companion.ui

import com.solletec.companion.net.Question

/** A group of questions with its numeral, label and instructions. */
internal data class Section(
    val numeral: String,
    val label: String,
    val instructions: String,
    val questions: List<Question>,
)
