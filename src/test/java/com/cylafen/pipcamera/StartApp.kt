/*
 * Runs the app once and reports its screen instead of asserting anything, so it passes whatever
 * the app shows unless a step throws. Backend starts with its default data file, and Picasso's
 * provider is set up before the activity is built.
 */
package com.cylafen.pipcamera

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * Starts the app as its host does (`mvn -q test -Dtest=StartApp`): starts the backend stand-in,
 * launches MainActivity, runs its main looper for a while, prints what the screen shows and
 * writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        Backend.start()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.cylafen.pipcamera.com.squareup.picasso")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Forty rounds of 250 ms of looper time and a 100 ms sleep give 10 s of app time and about
        // 4 s for network and image threads to post their results.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(100)
        }
        val grid = activity.findViewById<RecyclerView>(R.id.rvMoreApps)
        // Only visible names are listed, which leaves out the placeholder row, whose name is
        // hidden.
        val names = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tvAppName) }
            .filter { it.visibility == View.VISIBLE }.map { it.text }
        println("Button: " + activity.findViewById<Button>(R.id.btnStart).text)
        println("More apps: $names (${grid.adapter?.itemCount} items)")
        println("Native ad: " + activity.findViewById<TextView>(R.id.native_ad_title)?.text)
        println("Local interstitial shown: " + (activity.findViewById<View>(R.id.flLocalInterstitial).visibility == View.VISIBLE))
        val decor = activity.window.decorView
        // The bitmap takes the decor view's size after setup(); native graphics mode lets the draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }
}
