/*
 * Drives MainActivity through Robolectric. The first test finds the field and the button by their
 * position in the layout built in code, then checks that a click stores the trimmed MAC and asks
 * for PushService. The second test checks that Logs writes to carkey.log once init has named the
 * file.
 */
package com.talraria.carkey

import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun buttonSavesTheMacAndStartsPushService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The code-built LinearLayout is the content view's only child, with the field at index 0
        // and the button at 1, in the order addView put them.
        val views = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        (views.getChildAt(0) as EditText).setText(" 24:6f:28:1a:2b:3c ")
        (views.getChildAt(1) as Button).performClick()

        assertEquals(
            "24:6f:28:1a:2b:3c",
            app.getSharedPreferences("carkey_app", Context.MODE_PRIVATE).getString("esp32_mac", null)
        )
        // Robolectric only records the startForegroundService call from PushService.start, so the
        // service is not created here.
        assertEquals(PushService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun logsAppendToTheFileAfterInit() {
        // Before init, Logs.w writes to logcat only.
        Logs.init(app)
        Logs.w("test", "first line")
        Logs.w("test", "second line")
        val lines = File(app.filesDir, "carkey.log").readLines()
        // Each file line is a time stamp followed by "tag: message", in the order of the calls.
        assertTrue(lines[0].endsWith("test: first line"))
        assertTrue(lines[1].endsWith("test: second line"))
    }
}
