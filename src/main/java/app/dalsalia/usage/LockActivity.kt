package app.dalsalia.usage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.TextView
import java.util.Date
import unnamed.TypefaceApi28

/**
 * Full-screen block shown when a group's limit or bedtime is reached, or while
 * a lock holds. It offers extra minutes (or ending a soft lock) and a button
 * that leaves for the home screen. Back is swallowed.
 */
class LockActivity : Activity() {

    private lateinit var store: LocalStore
    private var group: GroupId? = null

    /**
     * Applies the bundled Plus Jakarta Sans to the lock screen's texts, if the
     * font can be loaded.
     */
    private fun applyFont() {
        // If the font cannot be loaded, the layout's own typefaces stay.
        val font = runCatching { resources.getFont(R.font.plus_jakarta_sans) }.getOrNull() ?: return
        // Below Android 9 the title and buttons fall back to the plain bold style.
        val title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceApi28.titleFace(font)
        else Typeface.create(font, Typeface.BOLD)
        val button = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceApi28.buttonFace(font)
        else Typeface.create(font, Typeface.BOLD)
        // Title and buttons read bold, the subtitle keeps its own weight.
        val body = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceApi28.subtitleFace(font) else font
        findViewById<TextView>(R.id.lock_title).typeface = title
        findViewById<TextView>(R.id.lock_subtitle).typeface = body
        findViewById<Button>(R.id.lock_extra).typeface = button
        findViewById<Button>(R.id.lock_close).typeface = button
    }

    /**
     * Swallows back on releases that still route it here; from Android 13 the empty callback
     * registered in onCreate does the same.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() = Unit

    private fun goHome() {
        startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    override fun onResume() {
        super.onResume()
        showing = true
    }

    override fun onPause() {
        // Cleared before super.onPause so the flag drops as soon as the screen starts leaving.
        showing = false
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)
        // Runs after setContentView, since it looks up the views by id.
        applyFont()
        store = LocalStore(this)
        group = GroupId.from(intent.getStringExtra(EXTRA_GROUP))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
            ) { }
        }
        render()
    }

    /** Shows either an active lock or the limit/bedtime screen for the group. */
    private fun render() {
        val group = this.group
        when {
            // A missing or unrecognized group id closes the screen without showing anything.
            group == null -> finish()
            // The lock branch is chosen by whether the end time was sent at all, so its 0 default
            // is never shown; only showLock sends it.
            intent.hasExtra(EXTRA_LOCK_ENDS) -> renderLock(
                group,
                intent.getLongExtra(EXTRA_LOCK_ENDS, 0L),
                intent.getBooleanExtra(EXTRA_LOCK_HARD, false),
            )
            else -> renderGrant(group)
        }
    }

    private fun renderLock(group: GroupId, endsAtMillis: Long, hard: Boolean) {
        // Follows the device's 12/24-hour setting.
        val endsAt = DateFormat.getTimeFormat(this).format(Date(endsAtMillis))
        findViewById<TextView>(R.id.lock_title).text = getString(R.string.lock_title_lock, group.label)
        findViewById<TextView>(R.id.lock_subtitle).text = getString(
            if (hard) R.string.lock_subtitle_hard else R.string.lock_subtitle_soft,
            endsAt,
        )
        // Leaving for home does not end the lock.
        findViewById<Button>(R.id.lock_close).setOnClickListener { goHome() }
        val clear = findViewById<Button>(R.id.lock_extra)
        if (hard) {
            // A hard lock cannot be ended here, so its button is hidden.
            clear.visibility = View.GONE
        } else {
            clear.visibility = View.VISIBLE
            clear.text = getString(R.string.lock_end)
            clear.setOnClickListener {
                // Ends the lock for every group it covers, not just this one.
                store.clearLock()
                finish()
            }
        }
    }

    private fun renderGrant(group: GroupId) {
        val schedule = store.schedule(group)
        val bedtime = intent.getBooleanExtra(EXTRA_BEDTIME, false)
        val quote = WindowGrant.quote(group, STEP_MINUTES, store)
        findViewById<TextView>(R.id.lock_title).text = if (bedtime) {
            getString(R.string.lock_title_bedtime, group.label)
        } else {
            getString(R.string.lock_title_limit, group.label)
        }
        findViewById<TextView>(R.id.lock_subtitle).text = when {
            bedtime -> getString(R.string.lock_subtitle_bedtime)
            quote.freeReason == FreeReason.CAP_REACHED -> getString(R.string.lock_subtitle_capped)
            quote.freeReason == FreeReason.NO_RATE -> getString(R.string.lock_subtitle_no_rate)
            else -> getString(
                R.string.lock_subtitle_priced,
                schedule?.limitMinFor(store.isoWeekday()) ?: 0,
                WindowGrant.money(quote.chargedCents),
            )
        }
        val close = findViewById<Button>(R.id.lock_close)
        close.setOnClickListener { goHome() }

        val extra = findViewById<Button>(R.id.lock_extra)
        // Any free reason makes the button offer the minutes for free, with no price.
        extra.text = if (quote.freeReason != null) {
            getString(R.string.lock_extra_free, STEP_MINUTES)
        } else {
            getString(R.string.lock_extra_priced, STEP_MINUTES, WindowGrant.money(quote.chargedCents))
        }
        extra.setOnClickListener {
            // A lock already covers this group: just close instead of opening a window.
            if (store.lock()?.groupIds?.contains(group) == true) {
                finish()
                return@setOnClickListener
            }
            // Opens an extra window at the group's rate, not marked as paid.
            WindowGrant.open(group, STEP_MINUTES, schedule?.rateCents ?: 0, false, store)
            finish()
        }
    }

    companion object {
        private const val EXTRA_GROUP = "group"
        private const val EXTRA_USED = "usedMin"
        private const val EXTRA_BEDTIME = "bedtime"
        private const val EXTRA_LOCK_ENDS = "lockEndsAt"
        private const val EXTRA_LOCK_HARD = "lockHard"

        /** Granularity of one purchase, in minutes. */
        const val STEP_MINUTES = 5

        /** True while the lock screen is resumed; volatile since it may be read off the main thread. */
        @Volatile
        var showing: Boolean = false
            private set

        /** Shows the limit or bedtime screen for [group]. */
        fun show(context: Context, group: GroupId, minutesUsed: Int, bedtime: Boolean) {
            // NEW_TASK with CLEAR_TASK clears any existing task for this activity, so a new
            // request replaces the screen already showing rather than stacking on it.
            context.startActivity(
                Intent(context, LockActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(EXTRA_GROUP, group.id)
                    .putExtra(EXTRA_USED, minutesUsed)
                    .putExtra(EXTRA_BEDTIME, bedtime),
            )
        }

        /** Shows the screen for an active lock on [group] that ends at [endsAtMillis]. */
        fun showLock(context: Context, group: GroupId, endsAtMillis: Long, hard: Boolean) {
            context.startActivity(
                Intent(context, LockActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    .putExtra(EXTRA_GROUP, group.id)
                    .putExtra(EXTRA_LOCK_ENDS, endsAtMillis)
                    .putExtra(EXTRA_LOCK_HARD, hard),
            )
        }
    }
}
