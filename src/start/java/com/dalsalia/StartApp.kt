package com.dalsalia

import android.widget.Button
import android.widget.ListView
import app.dalsalia.usage.GroupPickerActivity
import app.dalsalia.usage.R as UsageR
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import unnamed.AndroidKeyStoreProvider

/**
 * Starts the app in Robolectric, its Android host here: the manifest's application starts and
 * MainActivity launches. Then a short example does the JavaScript side's part, which can't run on
 * the JVM: it reaches the native modules by name and prints what each call resolves or rejects.
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class StartApp {

    private class Printed(val call: String) : Promise {
        override fun resolve(value: Any?) = println("$call -> $value")
        override fun reject(code: String, message: String) = println("$call rejected: $code ($message)")
        override fun reject(code: String, throwable: Throwable) = println("$call rejected: $code ($throwable)")
    }

    @Test
    fun start() {
        // The device provides its key store; here it is installed before the app runs.
        AndroidKeyStoreProvider.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val context = app.reactHost.currentReactContext
        println("application: ${app.javaClass.name}")
        println("native modules: ${context.nativeModules.keys}")
        println("activity: ${activity.componentName.flattenToShortString()}")

        val screenTime = context.getNativeModule("DalsaLiaScreenTime") as app.dalsalia.usage.ScreenTimeModule
        val schedule = Arguments.createMap().apply {
            putString("groupId", "social")
            putInt("dailyLimitMin", 45)
            putString("bedtimeStart", "22:00")
            putString("bedtimeEnd", "07:00")
            putInt("rateCents", 10)
            putInt("dailyCapCents", 200)
        }
        screenTime.applySchedule(Arguments.createArray().apply { pushMap(schedule) }, Printed("applySchedule"))
        screenTime.getTodayTotals(Printed("getTodayTotals"))
        screenTime.getAuthorizationStatus(Printed("getAuthorizationStatus"))
        // The user picks the group's apps: the first app listed, then Done.
        screenTime.presentGroupPicker("social", Printed("presentGroupPicker"))
        val request = shadowOf(activity).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(GroupPickerActivity::class.java, request.intent).setup().get()
        picker.findViewById<ListView>(UsageR.id.picker_list).performItemClick(null, 0, 0)
        picker.findViewById<Button>(UsageR.id.picker_done).performClick()
        val result = shadowOf(picker)
        shadowOf(activity).receiveResult(request.intent, result.resultCode, result.resultIntent)
        screenTime.startLock(Arguments.createArray().apply { pushString("social") }, 30, false, Printed("startLock"))
        screenTime.getLock(Printed("getLock"))
        screenTime.startContinueWindow("social", 5, 10, Printed("startContinueWindow"))
        screenTime.drainEventQueue(Printed("drainEventQueue"))

        val secure = context.getNativeModule("DalsaLiaSecureStore") as app.dalsalia.secure.SecureStoreModule
        secure.set("session", "example-token", Printed("secure set"))
        secure.get("session", Printed("secure get"))
    }
}
