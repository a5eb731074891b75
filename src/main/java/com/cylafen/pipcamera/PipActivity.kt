package com.cylafen.pipcamera

import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the photo that MainActivity saved to the media store and kept in imageToUploadUri.
 */
class PipActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pip)
        // Reads MainActivity's shared field, not the intent; a null URI leaves the view with no
        // image.
        findViewById<ImageView>(R.id.ivPip).setImageURI(MainActivity.imageToUploadUri)
    }
}
