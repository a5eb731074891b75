/*
 * Tests the helpers in Utilities against the Robolectric application: the result filter for
 * gallery picks, the store-page opener with its web fallback, zip extraction with its guard
 * against paths outside the target, and circular cropping. The TemporaryFolder rule gives each
 * test a fresh directory and removes it afterwards.
 */
package com.cylafen.pipcamera

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.cylafen.pipcamera.utils.Utilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun onActivityResultReturnsOnlyAGalleryPick() {
        val photo = Uri.parse("content://media/external/images/media/1")
        val gallery = Utilities.GALLERY_REQUEST_CODE
        // Only GALLERY_REQUEST_CODE with RESULT_OK and non-null data yields the data's URI; any
        // other request code, result or missing data gives null.
        assertEquals(photo, Utilities.onActivityResult(app, gallery, Activity.RESULT_OK, Intent().setData(photo)))
        assertNull(Utilities.onActivityResult(app, gallery, Activity.RESULT_CANCELED, Intent().setData(photo)))
        assertNull(Utilities.onActivityResult(app, gallery, Activity.RESULT_OK, null))
        assertNull(Utilities.onActivityResult(app, 1, Activity.RESULT_OK, Intent().setData(photo)))
        // no capture was started in this process
        assertNull(Utilities.onActivityResult(app, Utilities.CAMERA_REQUEST_CODE, Activity.RESULT_OK, null))
    }

    @Test
    fun showOnPlayStoreTriesMarketFirstThenTheWebPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        fun opened() = shadowOf(activity).nextStartedActivity?.dataString
        Utilities.showOnPlayStore(activity, "com.example.app")
        assertEquals("market://details?id=com.example.app", opened())
        // An empty package name falls back to the app's own package.
        Utilities.showOnPlayStore(activity, "")
        assertEquals("market://details?id=com.cylafen.pipcamera", opened())

        // no app takes market:// any more, only a browser takes the web page
        shadowOf(app).checkActivities(true)
        val page = "https://play.google.com/store/apps/details?id=com.example.app"
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page)),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        Utilities.showOnPlayStore(activity, "com.example.app")
        assertEquals(page, opened())
    }

    /**
     * Writes a zip in which each entry holds its own name as text, so every extracted file can be
     * matched to its path.
     */
    private fun zip(vararg names: String) = folder.newFile().also { file ->
        ZipOutputStream(file.outputStream()).use { zip ->
            names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) }
        }
    }

    @Test
    fun unzipWritesNestedEntriesAndRefusesEntriesOutsideTheTarget() {
        val target = File(folder.root, "target")
        Utilities.unzip(zip("a/b/c.txt", "d.txt"), target)
        assertEquals("a/b/c.txt", File(target, "a/b/c.txt").readText())
        assertEquals("d.txt", File(target, "d.txt").readText())

        // An entry named ../x would land beside the target, so unzip must throw SecurityException
        // and write nothing there.
        val escape = zip("../x")
        try {
            Utilities.unzip(escape, target)
            throw AssertionError("no SecurityException")
        } catch (expected: SecurityException) {
        }
        assertFalse(File(folder.root, "x").exists())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun generateCircularBitmapKeepsOnlyTheCentredCircle() {
        // The kept circle is centred at (100, 50) and, as (40, 50) shows, reaches less than 60 px
        // from that centre: a corner and that point become transparent while the centre stays red,
        // and the size stays 200 × 100.
        val input = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        val output = Utilities.generateCircularBitmap(input)
        assertEquals(listOf(200, 100), listOf(output.width, output.height))
        assertEquals(Color.TRANSPARENT, output.getPixel(0, 0))
        assertEquals(Color.TRANSPARENT, output.getPixel(40, 50))
        assertEquals(Color.RED, output.getPixel(100, 50))
    }
}
