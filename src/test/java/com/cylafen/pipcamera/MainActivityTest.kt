/*
 * Drives MainActivity under Robolectric against the local HTTPS Backend, which each test points at
 * a data file before the activity is built. Network replies and Picasso's image loads arrive from
 * other threads, so tests poll the main looper through waitFor until the views reach the expected
 * state. The tests cover the screen before any reply, the more-apps grid and its taps, the local
 * interstitial overlay, the storage permission and gallery flow, the picked photo's path into
 * PipActivity, the back-press confirmation and the banner. Robolectric's queue of started
 * activities drops each entry as it is read, so every check sees only the starts since the
 * previous read.
 */
package com.cylafen.pipcamera

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.cylafen.pipcamera.ads.FbAdsManager
import com.cylafen.pipcamera.utils.Utilities
import com.facebook.ads.AdView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    @Before
    fun setUp() {
        // Picasso's shared instance takes its context from PicassoProvider, so the provider is set
        // up before any activity loads an image.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.cylafen.pipcamera.com.squareup.picasso")
    }

    /** Runs the main looper, whose clock Picasso's results wait on, until [done] or a bound. */
    private fun waitFor(done: () -> Boolean) {
        // Each round advances the looper clock by 100 ms and then sleeps 50 ms of real time, so
        // network and decode threads can post their results; 100 rounds allow at most 10 s of
        // looper time and 5 s of sleep before the test fails.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    private fun launch(dataFile: String = "stubs/backend/apps.json"): MainActivity {
        // Backend serves dataFile from now on, even when its server is already running from an
        // earlier test; setup() then takes the activity through create, start, resume and visible.
        Backend.start(dataFile)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.grid() = findViewById<RecyclerView>(R.id.rvMoreApps)

    private fun MainActivity.overlay() = findViewById<ViewGroup>(R.id.flLocalInterstitial)

    /**
     * Idles the looper first so that starts queued there are recorded, then returns the next
     * started activity as its action and data joined by a space, or null when nothing was started.
     */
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
        // Nothing is laid out after create() alone, so the grid has no child views; the holder for
        // row 0 is therefore created and bound by hand.
        val row = adapter.createViewHolder(activity.grid(), 0).also { adapter.bindViewHolder(it, 0) }.itemView
        assertEquals(R.drawable.progress_bar_loading,
            shadowOf(row.findViewById<ImageView>(R.id.ivAppIcon).drawable).createdFromResId)
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvAppName).visibility)

        val adContainer = activity.findViewById<ViewGroup>(R.id.adContainer)
        assertEquals("Test advertiser", adContainer.findViewById<TextView>(R.id.native_ad_title).text)
        assertEquals("Plain test ad from the stand-in SDK.", adContainer.findViewById<TextView>(R.id.native_ad_body).text)
        val callToAction = adContainer.findViewById<TextView>(R.id.native_ad_call_to_action)
        assertEquals("Learn More", callToAction.text)
        assertEquals(View.VISIBLE, callToAction.visibility)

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
        // Waits until all three rows exist and Picasso has replaced every placeholder icon with a
        // loaded bitmap.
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
        // The test expects both requests to fail with this data file; the activity must then drop
        // the placeholder row, close the wait dialog and keep the overlay hidden.
        val activity = launch("stubs/backend/missing.json")
        waitFor { activity.grid().adapter!!.itemCount == 0 && !ShadowDialog.getLatestDialog().isShowing }
        assertEquals(View.GONE, activity.overlay().visibility)
    }

    @Test
    fun tapOpensTheStorePageAndLongPressOffersTheDownload() {
        val activity = launch()
        val grid = activity.grid()
        waitFor { grid.childCount == 3 }
        // A tap opens the market page for the tapped app's package; a long press on row 1 opens a
        // dialog with that app's name and description, whose positive button opens the same kind
        // of page.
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
        // Requiring alpha 1 as well as VISIBLE waits out any fade-in; by then the wait dialog must
        // be closed.
        waitFor { overlay.visibility == View.VISIBLE && overlay.alpha == 1f }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val image = activity.findViewById<ImageView>(R.id.ivLocalInterstitial)
        // Reading one pixel of the loaded image ties it to the interstitial image that Backend
        // serves.
        assertEquals(0xFF00897B.toInt(), (image.drawable as BitmapDrawable).bitmap.getPixel(10, 10))

        image.performClick()
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.cylafen.photoframes", activity.storePage())

        // Child 1 of the overlay closes it, and 400 ms of looper time lets the close finish before
        // visibility is checked.
        overlay.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun withoutALocalInterstitialTheOverlayStaysHidden() {
        // No app in this file has an interstitial, so Backend answers with status false; the
        // overlay must stay GONE after the wait dialog closes and 400 ms more.
        val activity = launch("src/test/resources/backend/no_interstitials.json")
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.GONE, activity.overlay().visibility)
    }

    /** Taps Start and returns what it starts for a result: the permission request or the gallery chooser. */
    private fun MainActivity.openGallery(): ShadowActivity.IntentForResult {
        findViewById<View>(R.id.btnStart).performClick()
        // startActivityForResult is also recorded as a plain start; that entry is dropped here so
        // that later nextStartedActivity reads see only what follows.
        shadowOf(this).nextStartedActivity
        return shadowOf(this).nextStartedActivityForResult
    }

    @Test
    fun startAsksForStorageThenOpensTheGalleryChooser() {
        val activity = launch()
        activity.openGallery()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Utilities.REQUEST_READ_PERMISSION, request.requestCode)
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), request.requestedPermissions)
        // A denied result, and the empty arrays of a cancelled request, must not open the chooser.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // a cancelled request delivers no results
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(), intArrayOf())
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // The grant is also made in the shadow application, so later permission checks agree with
        // the granted result.
        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Utilities.GALLERY_REQUEST_CODE, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The chooser wraps, under EXTRA_INTENT, an ACTION_PICK intent on the external images
        // collection.
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)
        // with the permission held, Start opens the chooser at once
        assertEquals(Utilities.GALLERY_REQUEST_CODE, activity.openGallery().requestCode)
    }

    @Test
    fun pickedPhotoIsShrunkSavedAndOpenedInPipActivity() {
        val activity = launch()
        shadowOf(activity.application).grantPermissions(READ_EXTERNAL_STORAGE)
        val photo = Uri.parse("content://media/external/images/media/4000")
        // A 4000 × 3000 JPEG, served from memory for the photo's URI, gives the shrink step a
        // large input.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        shadowOf(activity.contentResolver).registerInputStreamSupplier(photo) { ByteArrayInputStream(jpeg) }

        // receiveResult delivers the pick to MainActivity as the result of the intent that Start
        // launched; a cancelled pick must start nothing.
        shadowOf(activity).receiveResult(activity.openGallery().intent, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(activity).nextStartedActivity)
        // a picked file that is no image opens nothing
        val text = Uri.parse("content://media/external/file/1")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(text) { ByteArrayInputStream("not an image".toByteArray()) }
        shadowOf(activity).receiveResult(activity.openGallery().intent, Activity.RESULT_OK, Intent().setData(text))
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(activity).receiveResult(activity.openGallery().intent, Activity.RESULT_OK, Intent().setData(photo))
        val pip = shadowOf(activity).nextStartedActivity
        assertEquals(PipActivity::class.java.name, pip.component!!.className)
        // PipActivity reads MainActivity.imageToUploadUri rather than its intent, so it shows the
        // photo that MainActivity saved earlier in this same process.
        val shown = Robolectric.buildActivity(PipActivity::class.java, pip).setup().get()
            .findViewById<ImageView>(R.id.ivPip).drawable
        // Both sides shrink by the same factor: 4000 × 0.316 = 1264 and 3000 × 0.316 = 948, so the
        // 4:3 shape is kept.
        assertEquals(listOf(1264, 948), listOf(shown.intrinsicWidth, shown.intrinsicHeight))
    }

    @Test
    fun backAsksBeforeClosing() {
        val activity = launch()
        // Cancel is tested first, because the positive button finishes the activity and that can't
        // be undone within one test.
        for ((button, finishing) in listOf(DialogInterface.BUTTON_NEGATIVE to false, DialogInterface.BUTTON_POSITIVE to true)) {
            activity.onBackPressed()
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Closing Activity", shadowOf(alert).title)
            alert.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(finishing, activity.isFinishing)
        }
    }

    @Test
    fun loadBannerAddsAnAdViewToItsViewGroup() {
        val activity = launch()
        val banner = FrameLayout(activity)
        FbAdsManager(activity).loadBanner(banner)
        assertTrue(banner.getChildAt(0) is AdView)
    }
}
