/*
 * Extension helpers for inflating a child layout without attaching it, and for a short toast that
 * logs to debug instead of throwing on failure.
 */
@file:JvmName("UtilitiesKt")

package com.cylafen.pipcamera.utils

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

fun ViewGroup.inflate(layoutId: Int) = LayoutInflater.from(context).inflate(layoutId, this, false)!!

fun Context.toast(message: String) {
    try {
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.d("Error", "Cant make toast")
    }
}
