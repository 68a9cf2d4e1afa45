/*
 * Starts the app: notification channels are created on every activity creation, before the Compose
 * root takes over the window.
 */
package ir.brilebex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import ir.brilebex.app.reminder.Notifications
import ir.brilebex.app.ui.BrilebexRoot

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifications.createChannels(this)
        setContent { BrilebexRoot() }
    }
}
