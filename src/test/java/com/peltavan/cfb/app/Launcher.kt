package com.peltavan.cfb.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import com.peltavan.cfb.app.activities.EntryActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here (README: `mvn test -Dtest=Launcher`). NewProcessPlugin
 * has started the stand-in server and pointed the settings at it; Robolectric creates CFBApplication from
 * the manifest. This plays the device's and Google's part: Play services installed, CALL_PHONE granted,
 * and a sign-in screen that answers with an account.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher : AppTest() {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)

        val activity = Robolectric.buildActivity(EntryActivity::class.java).setup().get()
        val signIn = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, TestHost.signedInAccount)
        val text = activity.findViewById<TextView>(R.id.textView_mainText)
        TestHost.waitFor("the entry screen's text") { text.text.isNotEmpty() }
        // Calling settle here, and not only after the test, makes sure the log flushes are in the
        // request list printed below.
        settle()

        println("== the entry screen ==\n${text.text}\n== the stand-in server received ==")
        TestHost.server.requests.forEach { println("${it.method} ${it.path} ${it.body}") }

        val root = activity.window.decorView
        // With native graphics mode the drawing gives real pixels; the bitmap takes the decor
        // view's size from the layout that setup() ran.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, so under mvn the file lands in
        // the build's target folder.
        val file = File("target/entry-screen.png")
        // PNG is lossless, so the quality value 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: ${file.absolutePath} ==")
    }
}
