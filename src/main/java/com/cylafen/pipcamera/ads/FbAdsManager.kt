/*
 * Wraps Facebook Audience Network ads for one Context: an interstitial that reloads itself, a
 * native ad built from a local template, and any number of banners. loadInterstitial must run
 * before showInterstitial, which does nothing until the ad has loaded. loadNativeAd places a new
 * layout in the given container and fills it only when the ad that loaded is still the current
 * one. Every banner, the interstitial and the native ad stay referenced here so that destroy can
 * release them when the owner is finished.
 */
package com.cylafen.pipcamera.ads

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.cylafen.pipcamera.R
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdIconView
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener

/**
 * The lint warning about keeping a Context in a field is suppressed; the manager and every ad it
 * creates hold this context until destroy is called.
 */
@SuppressLint("StaticFieldLeak")
class FbAdsManager(val context: Context) {

    /**
     * Null until loadInterstitial runs; each later call replaces it.
     */
    private var interstitialAd: InterstitialAd?=null
    private val interstitialAdId : String = context.getString(R.string.fb_interstitial_id)
    private val bannerAdId = context.getString(R.string.fb_banner_ad_id)
    private val nativeBannerAdId = context.getString(R.string.fb_native_banner_id)
    private val nativeAdId = context.getString(R.string.fb_native_id)
    /**
     * Holds only the most recent native ad, because each loadNativeAd call replaces it.
     */
    private var nativeAd: NativeAd?=null

    /**
     * Collects every banner made by loadBanner so that destroy can release all of them.
     */
    private val bannerAdList = ArrayList<AdView>()

    private val interstitialAdListener = object : InterstitialAdListener {
        override fun onInterstitialDismissed(p0: Ad?) {
            // Loading again right after a dismissal means the next showInterstitial call usually
            // has an ad ready.
            interstitialAd?.loadAd()
        }

        override fun onAdClicked(p0: Ad?) {

        }

        override fun onAdLoaded(p0: Ad?) {

        }

        override fun onError(p0: Ad?, p1: AdError?) {

        }

        override fun onInterstitialDisplayed(p0: Ad?) {

        }

        override fun onLoggingImpression(p0: Ad?) {

        }

    }

    fun loadInterstitial(){
        interstitialAd = InterstitialAd(context,interstitialAdId)
        interstitialAd?.setAdListener(interstitialAdListener)
        interstitialAd?.loadAd()
    }

    fun showInterstitial() {
        // Comparing with true covers both a null ad and one that has not loaded, so an early call
        // simply shows nothing.
        if(interstitialAd?.isAdLoaded == true){
            interstitialAd?.show()
        }
    }

    fun destroy(){
        interstitialAd?.destroy()
        nativeAd?.destroy()
        bannerAdList.forEach{adView ->
            adView.destroy()
        }
    }

    fun loadNativeAd(adContainer: ViewGroup){

        // Each call adds another layout to the container, so calling twice on one container leaves
        // two ad slots in it.
        val nativeAdLayout = NativeAdLayout(context)
        adContainer.addView(nativeAdLayout)
        nativeAd = NativeAd(context, nativeAdId)
        nativeAd?.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(p0: Ad?) {
            }
            override fun onError(p0: Ad?, p1: AdError?) {

            }
            override fun onAdLoaded(ad: Ad) {
                // Only inflate the ad that is still the current one
                if (nativeAd == null || nativeAd != ad) {
                    return
                }

                nativeAd?.let { nativeAd ->
                    inflateAd(nativeAd,nativeAdLayout)
                }
            }

            override fun onAdClicked(p0: Ad?) {

            }

            override fun onLoggingImpression(p0: Ad?) {

            }

        })
        nativeAd?.loadAd()

    }

    /**
     * The banner is added to the view group before it loads and then kept for destroy.
     */
    fun loadBanner(viewGroup : ViewGroup, adSize: AdSize = AdSize.BANNER_HEIGHT_50){
        val adView = AdView(context,bannerAdId, adSize)
        viewGroup.addView(adView)
        adView.loadAd()
        bannerAdList.add(adView)
    }

    private fun inflateAd(nativeAd : NativeAd, adView : NativeAdLayout) {
        // Any earlier view registration is cleared first, so the ad is bound only to the views
        // created below.
        nativeAd.unregisterView()

        // Add the Ad view into the ad container.
        val inflater = LayoutInflater.from(context)
        // Inflating with attachToRoot false and then adding the view by hand gives adUnit the
        // template root rather than the container.
        val adUnit = inflater.inflate(R.layout.layout_native_ad, adView, false)
        adView.addView(adUnit)

        // Add the AdOptionsView
        val adChoicesContainer: LinearLayout = adView.findViewById(R.id.ad_choices_container)
        val adOptionsView = AdOptionsView(context, nativeAd, adView)
        // Clearing the container first ensures it holds just one options view.
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        // Create native UI using the ad metadata.
        val nativeAdIcon: AdIconView = adUnit.findViewById(R.id.native_ad_icon)
        val nativeAdTitle: TextView = adUnit.findViewById(R.id.native_ad_title)
        val nativeAdMedia: MediaView = adUnit.findViewById(R.id.native_ad_media)
        val nativeAdSocialContext: TextView = adUnit.findViewById(R.id.native_ad_social_context)
        val nativeAdBody: TextView = adUnit.findViewById(R.id.native_ad_body)
        val sponsoredLabel: TextView = adUnit.findViewById(R.id.native_ad_sponsored_label)
        val nativeAdCallToAction: Button = adUnit.findViewById(R.id.native_ad_call_to_action)

        // Set the Text.
        nativeAdTitle.text = nativeAd.advertiserName
        nativeAdBody.text = nativeAd.adBodyText
        nativeAdSocialContext.text = nativeAd.adSocialContext
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // there is no call to action.
        nativeAdCallToAction.visibility =
            if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        nativeAdCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation

        // Register the Title and CTA button to listen for clicks.
        val clickableViews : MutableList<View> = ArrayList()
        clickableViews.add(nativeAdTitle)
        clickableViews.add(nativeAdCallToAction)
        // Only the title and the call-to-action button are passed as clickable, so taps on the
        // body text do not count as ad clicks.
        nativeAd.registerViewForInteraction(
            adUnit, nativeAdMedia, nativeAdIcon as MediaView, clickableViews)

    }

    companion object{
        /**
         * Compile-time switches kept on the class; nothing in this file reads them.
         */
        const val showAds = true
        const val isAdDebug = false
    }



}
