package com.cylafen.pipcamera

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.cylafen.pipcamera.com.squareup.picasso")
    }

    /** Runs the main looper, whose clock Picasso's results wait on, until [done] or a bound. */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    private fun launch(dataFile: String = "stubs/backend/apps.json"): MainActivity {
        Backend.start(dataFile)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.rvMoreApps)

    private fun MainActivity.overlay() = findViewById<ViewGroup>(R.id.flLocalInterstitial)

    private fun MainActivity.storePage(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(this).nextStartedActivity?.let { it.action + " " + it.dataString }
    }

    @Test
    fun startShowsLayoutPlaceholderNativeAdAndWaitDialog() {
        // create() runs no queued task, so no backend reply has arrived yet
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals("Start", activity.findViewById<TextView>(R.id.btnStart).text.toString())

        val adapter = activity.grid().adapter!!
        assertEquals(1, adapter.itemCount)
        val row = adapter.createViewHolder(activity.grid(), 0).also { adapter.bindViewHolder(it, 0) }.itemView
        assertEquals(R.drawable.progress_bar_loading,
            shadowOf(row.findViewById<ImageView>(R.id.ivAppIcon).drawable).createdFromResId)
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvAppName).visibility)

        val adContainer = activity.findViewById<ViewGroup>(R.id.adContainer)
        assertEquals("Test advertiser", adContainer.findViewById<TextView>(R.id.native_ad_title).text)

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Please wait a while....", dialog.findViewById<TextView>(R.id.tvTitle).text)

        // the placeholder's tap opens nothing
        row.performClick()
        assertNull(activity.storePage())
    }

    @Test
    fun moreAppsListsTheBackendsOtherAppsWithTheirIcons() {
        val activity = launch()
        val grid = activity.grid()
        waitFor {
            grid.childCount == 3 && (0 until 3).all { grid.getChildAt(it).findViewById<ImageView>(R.id.ivAppIcon).drawable is BitmapDrawable }
        }
        val rows = (0 until 3).map { grid.getChildAt(it) }
        assertEquals(listOf("Photo Frames", "Collage Maker", "Photo Stickers"),
            rows.map { it.findViewById<TextView>(R.id.tvAppName).text.toString() })
        // each icon is the one that the backend serves for that app
        assertEquals(listOf(0xFF1E88E5, 0xFF43A047, 0xFF8E24AA).map { it.toInt() }, rows.map {
            (it.findViewById<ImageView>(R.id.ivAppIcon).drawable as BitmapDrawable).bitmap.getPixel(50, 50)
        })
    }

    @Test
    fun failedRequestsRemoveThePlaceholderAndCloseTheWaitDialog() {
        val activity = launch("stubs/backend/missing.json")
        waitFor { activity.grid().adapter!!.itemCount == 0 && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(View.GONE, activity.overlay().visibility)
    }

    @Test
    fun tapOpensTheStorePageAndLongPressOffersTheDownload() {
        val activity = launch()
        val grid = activity.grid()
        waitFor { grid.childCount == 3 }
        grid.getChildAt(0).performClick()
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.cylafen.photoframes", activity.storePage())

        grid.getChildAt(1).performLongClick()
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Collage Maker", shadowOf(alert).title)
        assertEquals("Join up to nine photos in one collage.", shadowOf(alert).message)
        val download = alert.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Download Now", download.text)
        download.performClick()
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.cylafen.collagemaker", activity.storePage())
    }

    @Test
    fun localInterstitialShowsOpensItsStorePageAndCloses() {
        val activity = launch()
        val overlay = activity.overlay()
        waitFor { overlay.visibility == View.VISIBLE && overlay.alpha == 1f }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val image = activity.findViewById<ImageView>(R.id.ivLocalInterstitial)
        assertEquals(0xFF00897B.toInt(), (image.drawable as BitmapDrawable).bitmap.getPixel(10, 10))

        image.performClick()
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.cylafen.photoframes", activity.storePage())

        overlay.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun withoutALocalInterstitialTheOverlayStaysHidden() {
        val activity = launch("src/test/resources/backend/no_interstitials.json")
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, activity.overlay().visibility)
    }
}
