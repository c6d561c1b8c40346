package app.dalsalia.usage

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import kotlin.math.max

/**
 * System notifications for limit crossings. Four kinds on one channel. Ids are deterministic
 * per (group, kind), so re-posts replace the earlier notification.
 */
object LimitAlerts {

    /** The four notification kinds. */
    enum class Kind(val key: String) {
        /**
         * Declaration order sets the ordinal in id(). An eleventh kind would collide with the next
         * group's ids.
         */
        WARN80("warn80"),
        LIMIT("limit"),
        OVER("over"),
        LOCK_ENDED("lockEnded"),
    }

    /** Title and body of one notification. */
    data class Text(val title: String, val body: String)

    /** Resolves a string resource with format arguments through the caller's formatter. */
    private fun s(fmt: (Int, Array<out Any>) -> String, id: Int, vararg args: Any): String = fmt(id, args)

    /**
     * Deterministic notification id = BASE_ID + group ordinal * 10 + kind ordinal.
     */
    fun id(group: GroupId, kind: Kind): Int = BASE_ID + group.ordinal * 10 + kind.ordinal

    /**
     * A null or non-positive rate falls back to the unpriced body.
     */
    fun limit(fmt: (Int, Array<out Any>) -> String, label: String, limitMin: Int, rateCents: Int?): Text =
        Text(
            s(fmt, R.string.alert_limit_title, label),
            if (rateCents != null && rateCents > 0)
                s(fmt, R.string.alert_limit_body_priced, limitMin, WindowGrant.money(rateCents))
            else
                s(fmt, R.string.alert_limit_body, limitMin),
        )

    fun lockEnded(fmt: (Int, Array<out Any>) -> String, labels: List<String>, detail: String): Text {
        // An empty list uses the single title with an empty label.
        val title = if (labels.size < 2) {
            s(fmt, R.string.alert_lock_ended_title, labels.firstOrNull() ?: "")
        } else {
            // All but the last label joined, the last one passed separately.
            s(fmt, R.string.alert_lock_ended_title_many, labels.dropLast(1).joinToString(", "), labels.last())
        }
        val body = s(fmt, R.string.alert_lock_ended_body, detail)
        return Text(title, body)
    }

    fun over(fmt: (Int, Array<out Any>) -> String, label: String, minutes: Int, rateCents: Int): Text =
        Text(
            s(fmt, R.string.alert_over_title, label, minutes),
            if (rateCents > 0) s(fmt, R.string.alert_over_body_rate, WindowGrant.money(rateCents))
            else s(fmt, R.string.alert_over_body),
        )

    /**
     * Minutes left never go below zero, so 50 used of 45 shows 0.
     */
    fun warn80(fmt: (Int, Array<out Any>) -> String, label: String, usedMin: Int, limitMin: Int): Text =
        Text(
            s(fmt, R.string.alert_warn80_title, label, max(limitMin - usedMin, 0)),
            s(fmt, R.string.alert_warn80_body, usedMin, limitMin),
        )

    /** Posts (or replaces) the notification with a BigText body; failures are swallowed. */
    fun post(context: Context, id: Int, title: String, body: String) {
        // Any exception is dropped, so a failed post never reaches the caller.
        runCatching {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Created on every post so the channel exists before notify. Creating an existing id
            // again does not add a second channel.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.alerts_channel),
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
            )
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
            // Using id as the request code gives each notification its own PendingIntent instead
            // of one shared one.
            val pending = PendingIntent.getActivity(
                context, id, launch, PendingIntent.FLAG_IMMUTABLE,
            )
            manager.notify(
                id,
                Notification.Builder(context, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(Notification.BigTextStyle().bigText(body))
                    .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .build(),
            )
        }
    }

    const val CHANNEL_ID = "limit_alerts"
    /**
     * With three groups ids run from 7400 to 7423, for example GAMES LOCK_ENDED = 7400 + 20 + 3.
     */
    private const val BASE_ID = 7400
}
