/*
 * Hosts the Compose UI and hands it one activity-scoped DanskanViewModel along with the activity
 * itself; leaving the foreground pauses that model, and any new intent delivered to the running
 * activity asks it to refresh billing.
 */
package com.veltera.danskan

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.veltera.danskan.ui.DanskanApp
import com.veltera.danskan.ui.DanskanViewModel

class MainActivity : ComponentActivity() {
    private val model: DanskanViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { DanskanApp(model, this) }
    }

    override fun onStop() {
        model.pause()
        super.onStop()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        model.refreshBilling()
    }
}
