/*
 * Phases of practice state; play sets READY when its request is still current.
 */
package com.veltera.danskan.practice

enum class PracticePhase {
    READY,
    RECORDING,
    ASSESSING,
    PLAYING,
    SAVING,
}
