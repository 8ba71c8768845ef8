/*
 * One logging entry point for the whole app. Every line goes to logcat under CarKeyApp.<tag>, and
 * once init has named the app's files dir it is also appended, time-stamped, to carkey.log there.
 */
package com.talraria.carkey

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logcat plus a log file in the app's files dir. */
object Logs {
    @Volatile private var file: File? = null

    fun init(ctx: Context) {
        file = File(ctx.applicationContext.filesDir, "carkey.log")
    }

    fun w(tag: String, msg: String) {
        Log.w("CarKeyApp.$tag", msg)
        val f = file ?: return
        val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
        // The service's worker thread and the main thread both log.
        synchronized(this) { runCatching { f.appendText("$stamp $tag: $msg\n") } }
    }
}
