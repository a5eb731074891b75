/*
 * Shares one Volley request queue app-wide: getInstance yields the single Server, whose
 * addToRequestQueue enqueues requests.
 */
package com.cylafen.pipcamera.utils

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class Server(context: Context) {

    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    fun <T> addToRequestQueue(reqest: Request<T>) {
        requestQueue.add(reqest)
    }

    companion object {
        @Volatile
        private var INSTANCE: Server? = null

        /**
         * Second null check under the lock stops racing threads creating two instances.
         */
        fun getInstance(context: Context) = INSTANCE ?: synchronized(this) {
            INSTANCE ?: Server(context).also { INSTANCE = it }
        }
    }
}
