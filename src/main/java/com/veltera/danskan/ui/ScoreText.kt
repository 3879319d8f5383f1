package com.veltera.danskan.ui

import kotlin.math.roundToInt

/** A 0-100 score as the whole number the learner sees, e.g. 72.6 shows as 73. */
fun scoreText(score: Double): String = score.roundToInt().toString()
