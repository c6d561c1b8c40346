/*
 * Robolectric test of the screen time module's group picker. presentGroupPicker starts
 * GroupPickerActivity for a result, and the test taps that activity's list and buttons, then hands
 * the result back to MainActivity. It then reads the selection count that the call resolves with.
 * Three launcher apps are registered so the picker has A, B and C to list.
 */
package app.dalsalia.usage

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.widget.ListView
import com.dalsalia.MainActivity
import com.dalsalia.MainApplication
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupPickerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val module = (app as MainApplication).reactHost.currentReactContext
        .getNativeModule("DalsaLiaScreenTime") as ScreenTimeModule

    /** Runs the games picker: taps [taps], then [button]. */
    private fun pick(taps: List<Int>, button: Int) = (resolved {
        module.presentGroupPicker("games", it)
        val request = shadowOf(main).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(GroupPickerActivity::class.java, request).setup().get()
        val list = picker.findViewById<ListView>(R.id.picker_list)
        taps.forEach { list.performItemClick(null, it, 0) }
        picker.findViewById<View>(button).performClick()
        // The picker's result is delivered to main as the platform would deliver it after finish,
        // which lets the module resolve the pending call.
        shadowOf(main).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    } as ReadableMap).getInt("selectionCount")

    @Test
    fun doneSavesTheAppsCancelKeepsThem() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        for (name in listOf("A", "B", "C")) shadowOf(app.packageManager).addResolveInfoForIntent(launcher,
            ResolveInfo().apply {
                nonLocalizedLabel = name
                activityInfo = ActivityInfo().apply { packageName = "app.$name" }
            })
        // Taps 0, 2, 1 and 1 check A and C, and check then uncheck B, so 2 apps are selected.
        assertEquals(2, pick(listOf(0, 2, 1, 1), R.id.picker_done))
        val counts = resolved { module.getSelectionCounts(it) } as ReadableArray
        // The entry at index 2 of the counts reports the games group's saved count of 2.
        assertEquals(2, counts.getMap(2)!!.getInt("selectionCount"))

        // Cancel resolves with 0, and the next pick shows that it did not change the saved apps.
        assertEquals(0, pick(listOf(1), R.id.picker_cancel))
        // Cancel saved nothing; saved apps come back checked.
        assertEquals(2, pick(listOf(), R.id.picker_done))
        // Apps are saved by package name, and positions 0 and 2 were A and C.
        assertEquals(setOf("app.A", "app.C"), LocalStore(app).packages(GroupId.GAMES))
    }
}
