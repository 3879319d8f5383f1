package com.veltera.danskan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.veltera.danskan.practice.ConversationMessage

/** One turn of a conversation: the learner's words or the partner's reply with its help. */
@Composable
fun MessageCard(message: ConversationMessage, voiceName: String, translation: String?, ready: Boolean, onListen: (String) -> Unit) {
    val mine = message.role == "user"
    val colors = CardDefaults.cardColors(
        containerColor = if (mine) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceVariant,
    )
    Card(Modifier.fillMaxWidth(), colors = colors) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(if (mine) "Þú" else voiceName, style = MaterialTheme.typography.labelMedium)
            Text(message.text, style = MaterialTheme.typography.bodyLarge)
            translation?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            message.reply?.help?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            message.reply?.corrections?.forEach {
                Text("„${it.said}“ → „${it.corrected}“ · ${it.explanation}", style = MaterialTheme.typography.bodySmall)
            }
            if (!mine) {
                TextButton({ onListen(message.text) }, enabled = ready, content = ComposableSingletonsConversationScreen.listenToMessageTextButton)
            }
        }
    }
}
