package app.dalsalia.usage

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Restarts [ScreenTimeService] after a reboot or package update, but only
 * when there are schedules or an active lock.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Ends early on a null intent or a null action.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) return
        // Any failure while reading the store skips the restart, and the receiver never throws.
        runCatching {
            val store = LocalStore(context)
            if (store.schedules().isNotEmpty() || store.lock() != null) {
                ScreenTimeService.start(context)
            }
        }
    }
}
