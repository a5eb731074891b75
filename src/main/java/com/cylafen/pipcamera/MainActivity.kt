/*
 * Main screen that loads ads, a list of promoted apps and a server-chosen full-screen image, and
 * turns a picked gallery photo into a downscaled copy for PipActivity. The two Volley requests
 * started in onCreate report back through listeners, which the request queue delivers after
 * onCreate has returned, so the progress dialog created there is ready to be dismissed. The
 * interstitial request dismisses that dialog on every outcome, whether the image loads, fails, is
 * turned off or the request errors. appIcons is shared by the list request, which fills it, and
 * the grid adapter, which reads it. A picked photo goes from onActivityResult through getBitmap's
 * two-pass decode into the media store, and its URI is left in the companion object before
 * PipActivity starts.
 */
package com.cylafen.pipcamera

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.cylafen.pipcamera.adapters.AppIconAdapter
import com.cylafen.pipcamera.ads.FbAdsManager
import com.cylafen.pipcamera.models.AppIcon
import com.cylafen.pipcamera.utils.ProgressDialog
import com.cylafen.pipcamera.utils.Server
import com.cylafen.pipcamera.utils.Utilities
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.IOException

class MainActivity : AppCompatActivity() {

    /**
     * Built lazily on first use in onCreate, when the activity can already serve as its context.
     */
    private val fbAdsManager: FbAdsManager by lazy { FbAdsManager(this) }
    private var bitmapBackground: Bitmap? = null
    private lateinit var progressDialog: ProgressDialog
    private val appIcons = ArrayList<AppIcon>()
    /**
     * Placeholder whose empty playStorePath makes the grid click handler ignore it; it holds the
     * first grid cell until the list request succeeds or fails.
     */
    private val refreshingIcon = AppIcon("")
    companion object {
        // Static, so the URI set in onActivityResult is still there when another activity reads
        // it.
        @JvmStatic
        var imageToUploadUri: Uri? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fbAdsManager.loadInterstitial()
        fbAdsManager.loadNativeAd(findViewById(R.id.adContainer))
        // Added before setupUI builds the adapter, so the grid first shows only the placeholder.
        appIcons.add(refreshingIcon)
        setupUI()
        setMoreAppData()
        // Starts hidden: the overlay fades out and becomes GONE, and it is shown again only once a
        // server image has loaded.
        closeLocalInterstitial(null)
        getLocalInterstitialAd()
        progressDialog = ProgressDialog(this)
        progressDialog.setTitle("Please wait a while....")
        progressDialog.setCancelable(false)
        progressDialog.show()
    }

    private fun getLocalInterstitialAd() {
        val path = "https://app.backend.example/?p=api_get_interstitial&pkg=${packageName}"
        val request = JsonObjectRequest(path, null, Response.Listener {
            try {
                Log.d("LocalAd", it.toString())
                // A false status only dismisses the dialog; a missing key throws a JSON exception,
                // which the catch below also turns into a dismiss.
                if (it.getBoolean("status")) {
                    val imageView = findViewById<ImageView>(R.id.ivLocalInterstitial)
                    // The overlay opens only in onSuccess, so a failed image load never shows an
                    // empty interstitial.
                    Picasso.get().load(it.getString("img_url")).into(imageView,object: Callback{
                        override fun onSuccess() {
                            progressDialog.dismiss()
                            openLocalInterstitial(null)
                        }
                        override fun onError(e: Exception?) {
                            progressDialog.dismiss()
                        }
                    })
                    val appPackName = it.getString("package_name")
                    // A tap on the image opens the store listing for the package named in the same
                    // response.
                    imageView.setOnClickListener {
                        Utilities.showOnPlayStore(this, appPackName)
                    }
                } else {
                    progressDialog.dismiss()
                }
            } catch (e: Exception) {
                progressDialog.dismiss()
            }
        }, Response.ErrorListener {
            progressDialog.dismiss()
        })
        Server.getInstance(this).addToRequestQueue(request)

    }

    private fun setupUI() {
        findViewById<AppCompatButton>(R.id.btnStart).setOnClickListener {
            Utilities.selectImageFromGallery(this)
        }

        val moreAppsRecyclerView = findViewById<RecyclerView>(R.id.rvMoreApps)
        moreAppsRecyclerView.layoutManager = GridLayoutManager(this, 3)
        moreAppsRecyclerView.adapter = AppIconAdapter(appIcons) {
            if (it.playStorePath.length > 0)
                Utilities.showOnPlayStore(this, it.playStorePath)
        }
    }

    private fun setMoreAppData() {
        val path = "https://app.backend.example/NewApps.php?pn=$packageName"
        val request =
            JsonObjectRequest(Request.Method.GET, path, null, Response.Listener {
                // Removed before parsing, so the placeholder goes away even when the JSON is
                // malformed; entries parsed before an exception stay in the list.
                appIcons.remove(refreshingIcon)
                try {
                    val ary = it.getJSONArray("detail")
                    for (i in 0 until ary.length()) {
                        val jsonObject = ary.getJSONObject(i)
                        appIcons.add(
                            AppIcon(
                                jsonObject.getString("app_package"),
                                jsonObject.getString("app_name"),
                                jsonObject.getString("app_desc"),
                                -1,
                                jsonObject.getString("app_icon")
                            )
                        )
                    }
                } catch (e: Exception) {
                }
                findViewById<RecyclerView>(R.id.rvMoreApps).adapter?.notifyDataSetChanged()
            }, Response.ErrorListener {
                appIcons.remove(refreshingIcon)
                findViewById<RecyclerView>(R.id.rvMoreApps).adapter?.notifyDataSetChanged()
            })
        Server.getInstance(this).addToRequestQueue(request)
    }

    fun closeLocalInterstitial(view: View?) {
        // Going to GONE after the 300 ms fade keeps the invisible overlay from blocking touches on
        // the screen below.
        findViewById<FrameLayout>(R.id.flLocalInterstitial).animate().alpha(0f).setDuration(300).withEndAction {
            findViewById<FrameLayout>(R.id.flLocalInterstitial).visibility = View.GONE
        }.start()
    }
    fun openLocalInterstitial(view: View?) {
        findViewById<FrameLayout>(R.id.flLocalInterstitial).visibility = View.VISIBLE
        // Resetting alpha first makes the fade always start from fully transparent, even if a
        // close animation had stopped partway.
        findViewById<FrameLayout>(R.id.flLocalInterstitial).alpha = 0f
        findViewById<FrameLayout>(R.id.flLocalInterstitial).animate().alpha(1f).setDuration(300).start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val imuri = Utilities.onActivityResult(this, requestCode, resultCode, data)
        if (imuri != null) {
            val bytes = ByteArrayOutputStream()
            // If decoding fails, the function returns before the assignment, so bitmapBackground
            // keeps its old value and nothing is opened.
            bitmapBackground = getBitmap(imuri) ?: return
            bitmapBackground?.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
            // The decoded image is saved to the media store and its URI is kept in the companion
            // object for PipActivity, which is started next; a failed insert opens nothing.
            imageToUploadUri = Uri.parse(
                MediaStore.Images.Media.insertImage(
                    contentResolver,
                    bitmapBackground,
                    "title",
                    null
                ) ?: return
            )
            // PipActivity is launched first and the interstitial is requested on top of it.
            startActivity(Intent(this, PipActivity::class.java))
            showadd()

        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Utilities.onPermissionResult(this, requestCode, permissions, grantResults)
    }

    override fun onDestroy() {
        // Ad resources are released before the activity itself is torn down.
        fbAdsManager.destroy()
        super.onDestroy()
    }

    private fun showadd() {
        fbAdsManager.showInterstitial()
    }

    private fun getBitmap(photoUri: Uri): Bitmap? {
        // Decode image size only
        var bm: Bitmap? = null
        var options = BitmapFactory.Options()
        try {
            var inputStream = contentResolver.openInputStream(photoUri)
            // Reading only the bounds fills outWidth and outHeight without allocating pixels,
            // which the size loop below needs.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeStream(inputStream, null, options)
            inputStream!!.close()
        } catch (e: IOException) {
            Log.e("", e.message, e)
            return null
        }
        try {
            val MAX_IMAGE_PIXELS = 1200000
            // Finds the smallest integer scale at which width*height/scale² is at most 1,200,000;
            // 4000x3000 (12 M) gives scale 4, since 12 M/9 is still over the limit.
            var scale = 1
            while (options.outWidth * options.outHeight * (1 / Math.pow(
                    scale.toDouble(),
                    2.0
                )) > MAX_IMAGE_PIXELS
            ) {
                scale++
            }
            Log.d("", "scale = " + scale + ", orig-width: " + options.outWidth + ", orig-height: " + options.outHeight)
            var inputStream = contentResolver.openInputStream(photoUri)
            if (scale > 1) {
                // One step back so the sampled decode stays at or above the target; for 4000x3000
                // the sample size is 3, which the decoder may round down to 2, giving 2000x1500.
                scale--
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                options = BitmapFactory.Options()
                options.inSampleSize = scale
                bm = BitmapFactory.decodeStream(inputStream, null, options)
                if (bm == null) {
                    inputStream!!.close()
                    return null
                }

                // Resulting bitmap might still be too large,
                // Resize,
                val height = bm.height
                val width = bm.width
                Log.d("", "1th scale operation dimenions - width: " + width + ", height: " + height)

                // Solves x*y = 1,200,000 with x/y equal to the bitmap's aspect ratio; for
                // 2000x1500, y = sqrt(900,000) ≈ 948 and x ≈ 1264.
                val y = Math.sqrt(MAX_IMAGE_PIXELS / ((width.toDouble()) / height))
                val x = y / height * width

                val scaledBitmap = Bitmap.createScaledBitmap(bm, x.toInt(), y.toInt(), true)
                // The sampled bitmap is recycled once the scaled copy exists, so only one
                // full-size buffer is kept.
                bm.recycle()
                bm = scaledBitmap
                System.gc()
            } else {
                // With scale 1 the image already fits within 1,200,000 pixels (for example
                // 1000x1000), so it is decoded at full size.
                bm = BitmapFactory.decodeStream(inputStream)
            }
            inputStream!!.close()
            // A file that is not an image decodes to null, and so does getBitmap.
            if (bm == null) return null
            Log.d("", "bitmap size - width: ${bm.width}, height: ${bm.height}")
            return bm
        } catch (e: IOException) {
            Log.e("", e.message, e)
            return null
        }
    }

    override fun onBackPressed() {
        // Back never closes the screen directly: finish runs only on "Yes", and "No" just
        // dismisses the dialog.
        val builder = AlertDialog.Builder(this)
        builder.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle("Closing Activity")
            .setMessage("Are you sure you want to close this activity?")
            .setPositiveButton("Yes") { _, _ ->
                finish()
            }
            .setNegativeButton("No") { _, _ -> }
            .show()
    }
}
