// Stand-in for the Audience Network SDK, with only the members that FbAdsManager calls. It
// fetches and draws no ads: every load succeeds at once with plain test content.
package com.facebook.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

interface Ad

class AdError

enum class AdSize { BANNER_HEIGHT_50 }

interface InterstitialAdListener {
    fun onInterstitialDisplayed(p0: Ad?)
    fun onInterstitialDismissed(p0: Ad?)
    fun onAdClicked(p0: Ad?)
    fun onAdLoaded(p0: Ad?)
    fun onError(p0: Ad?, p1: AdError?)
    fun onLoggingImpression(p0: Ad?)
}

interface NativeAdListener {
    fun onMediaDownloaded(p0: Ad?)
    fun onError(p0: Ad?, p1: AdError?)
    fun onAdLoaded(ad: Ad)
    fun onAdClicked(p0: Ad?)
    fun onLoggingImpression(p0: Ad?)
}

class InterstitialAd(context: Context, placementId: String) : Ad {
    private var listener: InterstitialAdListener? = null
    var isAdLoaded = false
        private set

    fun setAdListener(listener: InterstitialAdListener) {
        this.listener = listener
    }

    /**
     * Succeeds at once, in the calling thread; the real SDK fetches the ad over the network and
     * answers later, possibly through onError.
     */
    fun loadAd() {
        isAdLoaded = true
        listener?.onAdLoaded(this)
    }

    /** Draws nothing: the ad is reported displayed, then dismissed. */
    fun show() {
        isAdLoaded = false
        listener?.onInterstitialDisplayed(this)
        listener?.onInterstitialDismissed(this)
    }

    fun destroy() {
        isAdLoaded = false
        listener = null
    }
}

class NativeAd(context: Context, placementId: String) : Ad {
    private var listener: NativeAdListener? = null
    val advertiserName = "Test advertiser"
    val adBodyText = "Plain test ad from the stand-in SDK."
    val adSocialContext = "Test social context"
    val adCallToAction = "Learn More"
    val sponsoredTranslation = "Sponsored"

    fun hasCallToAction() = true

    fun setAdListener(listener: NativeAdListener) {
        this.listener = listener
    }

    /**
     * The same holds here: the listener gets onAdLoaded before loadAd returns.
     */
    fun loadAd() {
        listener?.onAdLoaded(this)
    }

    fun unregisterView() {}

    fun registerViewForInteraction(view: View, mediaView: MediaView, adIconView: MediaView, clickableViews: List<View>) {}

    fun destroy() {
        listener = null
    }
}

class AdView(context: Context, placementId: String, adSize: AdSize) : FrameLayout(context) {
    /**
     * Requests and shows no banner, unlike the SDK's AdView.
     */
    fun loadAd() {}
    fun destroy() {}
}

class NativeAdLayout(context: Context) : FrameLayout(context)

open class MediaView(context: Context, attrs: AttributeSet?) : View(context, attrs)

class AdIconView(context: Context, attrs: AttributeSet?) : MediaView(context, attrs)

class AdOptionsView(context: Context, nativeAd: NativeAd, nativeAdLayout: NativeAdLayout) : TextView(context) {
    init {
        text = "AdChoices"
    }
}
