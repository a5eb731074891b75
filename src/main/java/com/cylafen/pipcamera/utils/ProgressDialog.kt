/*
 * Alert dialog showing an inflated progress layout, attached once at construction and reused by
 * every title change.
 */
package com.cylafen.pipcamera.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import com.cylafen.pipcamera.R

class ProgressDialog(context: Context): AlertDialog(context) {

    private val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null)

    init {
        setView(view)
    }

    /**
     * Skips super, so text lands in the layout's tvTitle, not the dialog header.
     */
    override fun setTitle(title: CharSequence?) {
        view.findViewById<AppCompatTextView>(R.id.tvTitle).text = title
    }
}
