package app.dalsalia.usage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import unnamed.TypefaceApi28

/**
 * Instructions for the step the user has to take in Android Settings, with
 * buttons that open the matching Settings screen (Usage Access by default,
 * Accessibility when [EXTRA_KIND] is [KIND_ACCESSIBILITY]).
 */
class AccessHelpActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access_help)

        // Tapping anywhere beyond the sheet dismisses it.
        findViewById<View>(R.id.help_scrim).setOnClickListener { close(it) }
        findViewById<Button>(R.id.help_app_info).setOnClickListener { openAppInfo(it) }

        // A missing extra, or any kind other than KIND_ACCESSIBILITY, shows the Usage Access
        // variant.
        val accessibility = intent.getStringExtra(EXTRA_KIND) == KIND_ACCESSIBILITY
        if (accessibility) {
            // Accessibility variant of the texts and the main button.
            findViewById<TextView>(R.id.help_title).setText(R.string.help_a11y_title)
            findViewById<TextView>(R.id.help_body).setText(R.string.help_a11y_body)
            findViewById<TextView>(R.id.help_step3).setText(R.string.help_a11y_step3)
            findViewById<TextView>(R.id.help_note).setText(R.string.help_a11y_note)
            findViewById<Button>(R.id.help_usage).setText(R.string.help_open_accessibility)
        }

        // The same button opens either Settings screen. Its label was already switched above.
        findViewById<Button>(R.id.help_usage).setOnClickListener {
            open(
                Intent(
                    if (accessibility) Settings.ACTION_ACCESSIBILITY_SETTINGS
                    else Settings.ACTION_USAGE_ACCESS_SETTINGS
                )
            )
        }

        // Apply Plus Jakarta Sans weights when the font can be loaded.
        val face = try {
            // If anything is thrown here, the layout keeps its own typefaces.
            resources.getFont(R.font.plus_jakarta_sans)
        } catch (e: Throwable) {
            null
        }
        if (face != null) {
            findViewById<TextView>(R.id.help_title).typeface = weightedFace(face, 800)
            for (id in listOf(
                R.id.help_body, R.id.help_step1, R.id.help_step2,
                R.id.help_step3, R.id.help_note
            )) {
                findViewById<TextView>(id).typeface = weightedFace(face, 500)
            }
            for (id in listOf(R.id.help_app_info, R.id.help_usage)) {
                findViewById<Button>(id).typeface = weightedFace(face, 700)
            }
        }
    }

    /**
     * From API 28 the exact weight is used. Below that, weights of 600 and up become BOLD and all
     * others NORMAL, so 800 and 700 render bold and 500 renders normal.
     */
    private fun weightedFace(face: Typeface, weight: Int): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) TypefaceApi28.withWeight(face, weight)
        else Typeface.create(face, if (weight >= 600) Typeface.BOLD else Typeface.NORMAL)

    /**
     * Opens this app's own details page in Settings, addressed by package name.
     */
    private fun openAppInfo(view: View) = open(
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", packageName, null)
        )
    )

    // Opening the Settings screen may fail on some devices; the sheet closes either way.
    private fun open(intent: Intent) {
        try {
            // The Settings screen is started in a new task.
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Throwable) {
            // Ignored.
        }
        // Runs after both success and failure, so the sheet never stays open.
        finish()
    }

    private fun close(view: View) = finish()

    companion object {
        const val EXTRA_KIND = "kind"
        const val KIND_ACCESSIBILITY = "accessibility"

        /**
         * Whether this install did not come from a known store installer.
         * Always false below API 33; an unknown installer counts as restricted.
         */
        fun isRestrictedInstall(context: Context): Boolean {
            // Below API 33 every install counts as unrestricted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
            val installer = try {
                context.packageManager.getInstallSourceInfo(context.packageName)
                    .installingPackageName
            } catch (e: Throwable) {
                null
            }
            // A null installer, including one caused by a failed lookup, counts as restricted.
            return installer == null || installer !in STORE_INSTALLERS
        }

        // Only these two installer names count as store installs.
        private val STORE_INSTALLERS =
            setOf("com.android.vending", "com.google.android.feedback")
    }
}
