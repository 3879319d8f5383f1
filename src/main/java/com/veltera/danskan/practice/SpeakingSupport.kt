package com.veltera.danskan.practice

/** How much help the learner asks for while talking. */
data class SpeakingSupport(
    /** Whether suggestions are switched on. */
    val suggestionsEnabled: Boolean = false,
    /** Whether help was asked for during the current turn. */
    val requestedThisTurn: Boolean = false,
    /** Whether help was used. Turning suggestions back off doesn't clear it. */
    val usedHelp: Boolean = suggestionsEnabled,
) {
    /**
     * Level 1 always shows suggestions, whatever the settings.
     */
    fun shown(level: Int): Boolean = level == 1 || suggestionsEnabled || requestedThisTurn

    /**
     * Once suggestions are on, usedHelp stays true; switching them off never clears it.
     */
    fun toggle(enabled: Boolean): SpeakingSupport =
        copy(suggestionsEnabled = enabled, usedHelp = usedHelp || enabled)

    fun request(): SpeakingSupport = copy(requestedThisTurn = true, usedHelp = true)

    /**
     * Only the per-turn request resets; usedHelp carries across turns.
     */
    fun nextTurn(): SpeakingSupport = copy(requestedThisTurn = false)

    /** `null` on level 1; otherwise whether no help was used. */
    fun independent(level: Int): Boolean? = if (level == 1) null else !usedHelp
}
