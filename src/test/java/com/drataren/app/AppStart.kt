package com.drataren.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/**
 * The start (not in the default test run): serves the stand-in on 127.0.0.1, points ApiClient at
 * it, launches the manifest's launcher Activity in Robolectric, the app's host, and prints what
 * the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val server = StubServer(System.getProperty("stub.port", "0").toInt()).start()
        ApiClient.baseUrl = server.url
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName), 0)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launcher.activityInfo.name) as Class<Activity>
        val screen = Robolectric.buildActivity(cls).setup().get()
        println("App started against ${server.url}: ${screen.title}")
        show(screen.window.decorView)
        server.stop()
    }

    private fun show(v: View) {
        if (v.visibility != View.VISIBLE) return
        when (v) {
            is EditText -> println("  [${v.javaClass.simpleName}] ${v.text.ifEmpty { v.hint }}")
            is TextView -> if (v.text.isNotEmpty()) println("  [${v.javaClass.simpleName}] ${v.text}")
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
