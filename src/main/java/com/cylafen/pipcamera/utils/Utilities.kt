/*
 * Collects helpers for store links, sharing, dialogs, unit conversion, bitmaps, zip extraction and
 * seek bars, plus a stateful flow for getting an image from the gallery or camera. In that flow a
 * selector checks its permission and, if missing, requests it and returns. The host activity
 * forwards its permission callback to onPermissionResult, which reruns the matching selector, and
 * then forwards its activity result to onActivityResult, which turns the request code into a Uri.
 * Camera capture depends on mCurrentPhotoPath, which createImageFile sets before launch and
 * onActivityResult reads afterwards.
 */
package com.cylafen.pipcamera.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream

class Utilities {
    companion object {

        const val STICKER_PATH = "http://www.sticker-source.example/stickers/"
        /**
         * These four codes must stay distinct, because onPermissionResult and onActivityResult
         * choose their branch by comparing against them alone.
         */
        const val REQUEST_READ_PERMISSION = 1101
        const val REQUEST_CAMERA_PERMISSION = 1102
        const val CAMERA_REQUEST_CODE = 1103
        const val GALLERY_REQUEST_CODE = 1104


        /**
         * Returns a file name, not a path, shaped like IMAGE_yyyyMMdd_HHmmss_SSS.jpg; the
         * millisecond field separates names made within one second. Locale.ENGLISH keeps the
         * digits ASCII whatever the device locale.
         */
        fun createFilePath(prefix: String = "IMAGE", extension: String = "jpg") = "${prefix}_" +
                SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(Date()) + "." +
                extension


        /**
         * Tries the market: scheme first and falls back to the web store page only when no
         * activity handles it; an exception from the fallback startActivity reaches the caller.
         */
        fun rateApp(context: Context) {
            try {
                context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
                )
            } catch (anfe: android.content.ActivityNotFoundException) {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)
                        )
                )
            }
        }

        /**
         * An empty packageName means this app's own package; any other value opens that package's
         * store page.
         */
        fun showOnPlayStore(context: Context, packageName: String = "") {
            var address = packageName
            if (packageName == "")
                address = context.packageName

            try {
                context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$address"))
                )
            } catch (anfe: android.content.ActivityNotFoundException) {
                context.startActivity(
                        Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + address)
                        )
                )
            }

        }

        fun shareApp(context: Context, message: String? = null) {
            var share = Intent()
            share.action = Intent.ACTION_SEND
            // A null message is replaced by a default text that ends with this app's store link.
            share.putExtra(Intent.EXTRA_TEXT, message ?: ("Hey check out my app at: https://play.google.com/store/apps/details?id=" + context.packageName))
            share.type = "text/plain"
            context.startActivity(share)
        }



        /**
         * Private, so within this class it is reached only from onPermissionResult after a camera
         * permission grant. It does nothing when no camera activity resolves, or when
         * createImageFile throws, because that exception is swallowed.
         */
        private fun selectImageFromCamera(activity: Activity) {
            if (ContextCompat.checkSelfPermission(activity,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.CAMERA),
                        REQUEST_CAMERA_PERMISSION)
                return
            }

            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (takePictureIntent.resolveActivity(activity.packageManager) != null) {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile(activity)
                } catch (ex: Exception) {

                }

                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The package name is used as the FileProvider authority; getUriForFile throws
                    // IllegalArgumentException if no provider with that authority covers the
                    // file's directory.
                    val photoURI = FileProvider.getUriForFile(activity,
                            activity.packageName,
                            photoFile)
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    // The captured image is written to photoURI, and the result comes back to the
                    // activity under CAMERA_REQUEST_CODE.
                    activity.startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
                }
            }
        }

        /**
         * A single slot in the companion, shared by every caller; each createImageFile call
         * overwrites the previous path.
         */
        private var mCurrentPhotoPath: String? = null
        /**
         * Builds a File object without creating it on disk. The timestamp has one-second
         * resolution, so two calls within the same second give the same name, such as
         * JPEG_yyyyMMdd_HHmmss_.jpg.
         */
        private fun createImageFile(context: Context): File {
            // Create an image file name
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())
            val imageFileName = "JPEG_${timeStamp}_"
            val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val image = File(storageDir, "$imageFileName.jpg")

            // Remember the path so the camera result can be resolved later
            mCurrentPhotoPath = image.absolutePath
            return image
        }

        fun selectImageFromGallery(activity: Activity) {


            // Only READ_EXTERNAL_STORAGE is checked, but the request asks for read and write
            // together, both under REQUEST_READ_PERMISSION.
            if (ActivityCompat.checkSelfPermission(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        REQUEST_READ_PERMISSION)
                return
            }

            // Wraps ACTION_PICK on external images in a chooser; the picked item's Uri returns in
            // the result data under GALLERY_REQUEST_CODE.
            activity.startActivityForResult(Intent.createChooser(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                    "Select a photo"), GALLERY_REQUEST_CODE)

        }


        /**
         * Returns the picked content Uri for a gallery result, a FileProvider Uri for a camera
         * result, and null for any cancelled result or unknown request code.
         */
        fun onActivityResult(context: Context, requestCode: Int, resultCode: Int, data: Intent?): Uri? {
            when {
                requestCode == GALLERY_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK && data != null) {
                        return data.data
                    }
                    return null
                }
                requestCode == CAMERA_REQUEST_CODE -> {
                    if (resultCode == Activity.RESULT_OK) {
                        // Rebuilds the Uri from the path stored by createImageFile, so this only
                        // works in the same process that launched the capture; if that path is
                        // null, there is no Uri.
                        return FileProvider.getUriForFile(context,
                                context.packageName,
                                File(mCurrentPhotoPath ?: return null))
                    }
                }
                else -> {
                    return null
                }
            }
            // Reached only when a camera result is not RESULT_OK.
            return null
        }

        /**
         * Uses the system display density and truncates: 100 px at density 2.625 gives 38.09,
         * which becomes 38.
         */
        fun pxToDp(px: Int): Int {
            val displayMetrics = Resources.getSystem().displayMetrics
            return (px / (displayMetrics.density)).toInt()
        }

        /**
         * Not rounded: 10 dp at density 2.625 gives 26.25.
         */
        fun dpToPx(dp: Int): Float {
            val displayMetrics = Resources.getSystem().displayMetrics
            return (dp * displayMetrics.density)
        }

        @Suppress("DEPRECATION")
        fun getDisplaySize(activity: Activity): Point {
            val size = Point()
            val display = activity.windowManager
            display.defaultDisplay.getSize(size)
            return size
        }

        /**
         * With attachToRoot false, the parent's layout params apply to the view, but the view is
         * not added to the parent.
         */
        fun inflate(parent: ViewGroup, layoutResource: Int): View = LayoutInflater.from(parent.context).inflate(layoutResource, parent, false)

        fun onPermissionResult(activity: Activity,
                               requestCode: Int,
                               permissions: Array<String>,
                               grantResults: IntArray) {
            // Only the first result is checked, and an empty grantResults array, which is possible
            // when a request is cancelled, counts as a denial.
            if (requestCode == REQUEST_READ_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                // The selector checks the permission again and this time goes on to launch the
                // picker.
                selectImageFromGallery(activity)
            } else if (requestCode == REQUEST_CAMERA_PERMISSION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                selectImageFromCamera(activity)
            }
        }

        fun getHorizontalLinearLayoutManager(context: Context): RecyclerView.LayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

        /**
         * Clips to a circle centred on the bitmap with a radius of half the shorter side: 200×100
         * gives centre (100, 50) and radius 50. Pixels outside the circle stay transparent because
         * a new ARGB_8888 bitmap starts cleared.
         */
        fun generateCircularBitmap(input: Bitmap): Bitmap {
            val W = input.width
            val H = input.height
            val output = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            val path = Path()
            path.addCircle((W / 2).toFloat(), (H / 2).toFloat(), (Math.min(W, H) / 2).toFloat(), Path.Direction.CCW)
            val canvas = Canvas(output)
            canvas.clipPath(path)
            canvas.drawBitmap(input, 0f, 0f, null)
            return output
        }

        fun addToGallery(context: Context, filName: String) {
            // The scan runs asynchronously with no MIME types given, and its completion callback
            // ignores the result.
            MediaScannerConnection.scanFile(context, arrayOf(filName), null) { _, _ -> }
        }

        fun mLog(str: String) {
            Log.d("PIPCAM", str)
        }

        /**
         * Replaces any existing listener on the bar. fromUser is ignored, so progress changes made
         * in code reach the callback as well.
         */
        fun onSeekbarChange(seekBar: SeekBar, onProgressChange: (progress: Int) -> Unit) {
            seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onStartTrackingTouch(p0: SeekBar?) {
                }

                override fun onProgressChanged(p0: SeekBar?, progress: Int, fromUser: Boolean) {
                    onProgressChange(progress)
                }

                override fun onStopTrackingTouch(p0: SeekBar?) {

                }

            })
        }

        fun sharePhoto(context: Context, photoUri: Uri) {

            // photoUri's path is treated as a filesystem path and turned back into a FileProvider
            // Uri under the package-name authority.
            val fileUri = FileProvider.getUriForFile(context, context.packageName, File(photoUri.path))

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.packageName)
                putExtra(Intent.EXTRA_STREAM, fileUri)
                // The wildcard type lets any receiver that accepts sends take both the text link
                // and the stream.
                type = "*/*"

            }

            context.startActivity(shareIntent)

        }

        /**
         * The title is always "Confirm". Dismissing the dialog with back, without pressing a
         * button, calls neither listener.
         */
        fun showYesNoDialog(context: Context, message: String, yesListener: DialogInterface.OnClickListener, noListener: DialogInterface.OnClickListener, yesString: String = "Okay", noString: String = "Cancel") {
            // 1. Instantiate an AlertDialog.Builder with its constructor
            val builder = AlertDialog.Builder(context)

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setTitle("Confirm").setMessage(message)
                    .setPositiveButton(yesString, yesListener)
                    .setNegativeButton(noString, noListener)

            // 3. Get the AlertDialog from create()
            val dialog = builder.create()

            dialog.show()
        }


        @Throws(FileNotFoundException::class)
        fun unzip(zipFile: File, targetDirectory: File) {
            // Reads the archive as a stream, entry by entry; a failure partway leaves the earlier
            // entries already written.
            ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
                val buffer = ByteArray(8192)
                generateSequence { zis.nextEntry }.forEach { ze ->
                    // Reject entries that would resolve outside the target directory
                    val targetPath = targetDirectory.canonicalPath
                    val entryPath = File(targetDirectory, ze.name).canonicalPath
                    // With target /t, the entry ../x resolves to /x and is rejected. Appending the
                    // separator also stops a sibling such as /tx from passing the prefix test.
                    if (entryPath != targetPath && !entryPath.startsWith(targetPath + File.separator)) {
                        throw SecurityException("Zip entry outside target directory: " + ze.name)
                    }
                    // A directory entry's own directory is ensured, while a file entry's parent
                    // directory is created first.
                    val file = File(targetDirectory, ze.name).let {
                        if (ze.isDirectory) it else it.parentFile
                    }
                    if (!file.isDirectory && !file.mkdirs()) {
                        throw FileNotFoundException("Failed to ensure directory: " + file.absolutePath)
                    }
                    if (ze.isDirectory)
                        return@forEach
                    // FileOutputStream truncates any existing file. The loop copies the current
                    // entry in 8 KB chunks until read returns -1, which marks the end of that
                    // entry.
                    FileOutputStream(File(targetDirectory, ze.name)).use { fout ->
                        while (true) {
                            val count = zis.read(buffer)
                            if (count == -1) break
                            fout.write(buffer, 0, count)
                        }
                    }
                }
            }
        }

        /**
         * decodeStream returns null for undecodable data, which this non-null return type does not
         * allow for.
         */
        fun getBitmapFromAsset(context: Context, path: String): Bitmap {
            val istr = context.assets.open(path)
            // use closes the asset stream after decoding, even if decoding throws.
            return istr.use { BitmapFactory.decodeStream(it) }
        }


        /**
         * Each null text argument is replaced by a default string. Each button dismisses the
         * dialog before running its callback, and a back dismissal runs neither.
         */
        fun showIconAlert(context: Context, icon: Drawable?, title: String?, confirmTitle: String?, cancelTitle: String?, message: String?, onConfirm: () -> Unit, onCancel: () -> Unit) {
            AlertDialog.Builder(context)
                    .setIcon(icon)
                    .setTitle(title ?: "Nice App")
                    .setMessage(message ?: "Fully feature app from the same developer. Download now and enjoy")
                    .setPositiveButton(confirmTitle ?: "DOWNLOAD") { dialog, _ ->
                        dialog.dismiss()
                        onConfirm.invoke()
                    }
                    .setNegativeButton(cancelTitle ?: "Cancel") { dialog, _ ->
                        dialog.dismiss()
                        onCancel.invoke()
                    }
                    .create()
                    .show()
        }


    }
}
