/*
 * Names the answer-key flow's steps; AnswerKeyState starts at RequestingCode by default.
 */
package com.solletec.companion

enum class AnswerKeyStep { RequestingCode, EnterCode, Content }
