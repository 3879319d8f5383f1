/*
 * Work phases of a study sitting; StudyViewState counts only READY as ready.
 */
package com.veltera.danskan.practice

enum class StudyPhase { READY, ASKING, RECORDING, TRANSCRIBING, ASSESSING, PLAYING, SAVING }
