package com.veltera.danskan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.veltera.danskan.network.Voice

@Composable
fun VoiceChoice(voice: Voice, enabled: Boolean, choose: (Voice) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Voice.entries.forEach {
            FilterChip(voice == it, { choose(it) }, label = { Text(it.displayName) }, enabled = enabled)
        }
    }
}
