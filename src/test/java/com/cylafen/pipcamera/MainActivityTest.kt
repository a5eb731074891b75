package com.cylafen.pipcamera

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.cylafen.pipcamera.com.squareup.picasso")
    }

    @Test
    fun startShowsLayoutPlaceholderNativeAdAndWaitDialog() {
        // create() runs no queued task, so no backend reply has arrived yet
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals("Start", activity.findViewById<TextView>(R.id.btnStart).text.toString())

        val grid = activity.findViewById<RecyclerView>(R.id.rvMoreApps)
        val adapter = grid.adapter!!
        assertEquals(1, adapter.itemCount)
        val row = adapter.createViewHolder(grid, 0).also { adapter.bindViewHolder(it, 0) }.itemView
        assertEquals(R.drawable.progress_bar_loading,
            shadowOf(row.findViewById<ImageView>(R.id.ivAppIcon).drawable).createdFromResId)
        assertEquals(View.GONE, row.findViewById<View>(R.id.tvAppName).visibility)

        val adContainer = activity.findViewById<ViewGroup>(R.id.adContainer)
        assertEquals("Test advertiser", adContainer.findViewById<TextView>(R.id.native_ad_title).text)

        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Please wait a while....", dialog.findViewById<TextView>(R.id.tvTitle).text)
    }
}
