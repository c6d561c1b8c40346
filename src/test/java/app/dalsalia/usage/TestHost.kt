package app.dalsalia.usage

import android.app.AppOpsManager
import android.os.Process
import com.dalsalia.MainApplication
import com.facebook.react.bridge.Promise
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.ReactHostCache

/** A promise that keeps what it resolved, or the code it rejected with. */
class Recorded : Promise {
    var value: Any? = null
    var code: String? = null
    override fun resolve(value: Any?) { this.value = value }
    override fun reject(code: String, message: String) { this.code = code }
    override fun reject(code: String, throwable: Throwable) { this.code = code }
}

/** The application under test; the host cache outlives one test's application, so it is emptied. */
fun app(): MainApplication {
    ReactHostCache.host = null
    return RuntimeEnvironment.getApplication() as MainApplication
}

/** DalsaLiaScreenTime as the JavaScript side reaches it, through the host by name. */
fun screenTime(): ScreenTimeModule =
    app().reactHost.currentReactContext.getNativeModule("DalsaLiaScreenTime") as ScreenTimeModule

/** Calls [f] with a new promise and returns it. */
fun call(f: (Promise) -> Unit): Recorded = Recorded().also(f)

/** Calls [f] and returns what it resolved; a rejection fails the test, no answer returns "unresolved". */
fun resolved(f: (Promise) -> Unit): Any? {
    var out: Any? = "unresolved"
    f(object : Promise {
        override fun resolve(value: Any?) { out = value }
        override fun reject(code: String, message: String) = fail(message)
        override fun reject(code: String, throwable: Throwable) = throw throwable
    })
    return out
}

fun grantUsageAccess() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
}
