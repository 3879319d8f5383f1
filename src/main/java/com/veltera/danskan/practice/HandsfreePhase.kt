package com.veltera.danskan.practice

/** The hands-free round's phase. */
enum class HandsfreePhase {
    READY,

    PLAYING,

    LISTENING,

    ASSESSING,

    SAVING,

    STOPPED,
}
