package com.solletec.companion.ui

// Average percentage as a 0..1 fraction
internal class AverageFraction(private val score: LessonScore) : () -> Float {
    /**
     * Float division; for example, an average of 85 gives 0.85.
     */
    override fun invoke() = score.average / 100f
}
