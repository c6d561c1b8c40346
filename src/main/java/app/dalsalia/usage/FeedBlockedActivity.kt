/*
 * Shows a full-screen wall naming a blocked feed and its app. show() starts it with the feed's
 * wire string as an extra. render() reads that extra back through FeedId.from and closes the wall
 * when no feed matches. The font is applied once in onCreate, while render runs again for each new
 * intent. From the wall the user can either return to the screen beneath or go to the launcher.
 */
package app.dalsalia.usage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import unnamed.TypefaceApi28

/**
 * The wall shown when a blocked feed is detected. Closes itself when opened
 * without a known feed extra.
 */
class FeedBlockedActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed_blocked)
        applyFont()
        render()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // render reads intent, so the new one must be set first or the wall would keep showing the
        // previous feed.
        setIntent(intent)
        render()
    }

    private fun render() {
        val feed = FeedId.from(intent.getStringExtra(EXTRA_FEED))
        if (feed == null) {
            finish()
            return
        }
        val title =
            if (feed == FeedId.SNAPCHAT_SPOTLIGHT) R.string.feed_title_singular
            else R.string.feed_title
        findViewById<TextView>(R.id.feed_title).text = getString(title, feed.feedLabel)
        findViewById<TextView>(R.id.feed_subtitle).text =
            getString(R.string.feed_subtitle, feed.appLabel)

        val back = findViewById<Button>(R.id.feed_back)
        back.text = getString(R.string.feed_back, feed.appLabel)
        // Back only finishes the wall, uncovering whatever screen lay beneath it; the close button
        // goes to the launcher instead.
        back.setOnClickListener { finish() }

        val close = findViewById<Button>(R.id.feed_close)
        close.text = getString(R.string.feed_close, feed.appLabel)
        close.setOnClickListener { goHome(it) }
    }

    private fun applyFont() {
        val family = try {
            resources.getFont(R.font.plus_jakarta_sans)
        } catch (e: Throwable) {
            // If the font can't be loaded, the views keep their layout typefaces. Below API 28,
            // the title and buttons fall back to the family's bold style and the subtitle to the
            // plain family.
            null
        } ?: return
        val bold = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceApi28.titleFace(family)
            else Typeface.create(family, Typeface.BOLD)
        val semiBold = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceApi28.buttonFace(family)
            else Typeface.create(family, Typeface.BOLD)
        val medium = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceApi28.subtitleFace(family) else family
        findViewById<TextView>(R.id.feed_title).typeface = bold
        findViewById<TextView>(R.id.feed_subtitle).typeface = medium
        findViewById<Button>(R.id.feed_back).typeface = semiBold
        findViewById<Button>(R.id.feed_close).typeface = semiBold
    }

    /** Sends the user to the launcher and closes the wall. */
    private fun goHome(view: View) {
        startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        finish()
    }

    companion object {
        private const val EXTRA_FEED = "feed"

        fun show(context: Context, feed: FeedId) {
            // FLAG_ACTIVITY_NEW_TASK is required because the caller can be a non-activity context
            // such as FeedBlockService.
            context.startActivity(
                Intent(context, FeedBlockedActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_FEED, feed.wire)
            )
        }
    }
}
