package com.telvovel.ezmail.core

/**
 * Motion timing for the selection transitions, kept as a framework-free
 * calculation.
 *
 * The UI reads the system's animator scale and decides between "animate" and
 * "snap" itself. [reducedMotion] is that decision.
 */
object SelectionMotion {

    /**
     * The base duration for the selection transitions. Short on purpose: a
     * selection change is acknowledgement, not a destination.
     */
    const val BASE_MS = 220

    /**
     * A fixed leading slot that each row spends on its checkbox, so the origin
     * of every row's text holds still while the checkbox appears and fades.
     */
    const val CHECKBOX_SLOT_DP = 34

    /**
     * The effective duration for one motion, given the system animator scale.
     *
     * A scale of 0 (or less, or NaN) means the user has turned animations off,
     * and the change must land instantly rather than fade.
     */
    fun durationMs(animatorScale: Float): Int {
        // Zero, negative and NaN scales give 0 here, which reducedMotion treats as animations off.
        // Examples: 1.0 gives 220, 0.5 gives 110, and 25 is capped to 10, giving 2200. toInt
        // truncates, so a tiny positive scale such as 0.003 also gives 0.
        if (animatorScale.isNaN() || animatorScale <= 0f) return 0
        // Cap the multiplier: a runaway scale must not turn one tap into a
        // multi-second transition.
        return (BASE_MS * animatorScale.coerceAtMost(10f)).toInt()
    }

    /** True when the user has asked for no animation at all. */
    fun reducedMotion(animatorScale: Float): Boolean = durationMs(animatorScale) == 0
}
