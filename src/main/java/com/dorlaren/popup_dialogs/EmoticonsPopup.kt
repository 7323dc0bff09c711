/*
 * Shows a full-screen dialog with the emoticon images from the app's "emoticons" assets folder in
 * a three-column grid, and can also show a native ad. onCreate sets the layout, starts the open
 * animation, builds the grid and the header font, and then asks for an ad when the nativeEmoticons
 * flag is set. The isAnimationStarted flag is true while the open animation runs and once a
 * dismiss begins, and it blocks further close requests. Ads come from AdMob first. If that fails,
 * a Facebook native ad is requested, and either kind is drawn by populateNativeAd.
 */
package com.dorlaren.popup_dialogs

import android.app.Activity
import android.app.Dialog
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.dorlaren.R
import com.dorlaren.ad_mob_helpers.AdHelperManager
import com.dorlaren.adapters.AdapterWithNative
import com.dorlaren.adapters.EmoticonsAdapter
import com.dorlaren.helpers.HelperManager

import kotlinx.android.synthetic.main.emoticons_fonts_popup.*

class EmoticonsPopup : Dialog {

    //animation related
    private var isAnimationStarted = false
    // The host activity supplies assets, resources, ad unit IDs and the context for both ad SDKs.
    private var activity: Activity

    // Uses the full_screen_dialog style so the popup covers the whole window.
    constructor(activity: Activity) : super(activity, R.style.full_screen_dialog) {
        this.activity = activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run first because the synthetic view references used by the later steps
        // resolve against this content view.
        setContentView(R.layout.emoticons_fonts_popup)
        startPopupAnimation()
        initEmoticonsPopup()
        initAdMob()
    }

    private fun initAdMob() {
        // Ads load only when this boolean resource is true. onDialogResume also calls this, so
        // each resume sends a new ad request.
        if (activity.resources.getBoolean(R.bool.nativeEmoticons)) {
            refreshNativeAd()
        }
    }

    private fun initEmoticonsPopup() {
        setEmoticonList()

        //set header font
        val typeface =
            Typeface.createFromAsset(
                activity.assets,
                activity.resources.getString(R.string.nameOfAppFontBold)
            )
        tvHeaderEmoticonsFontsPopup.apply {
            setTypeface(typeface)
        }

        //set onClick listener to the already existing close button
        btnCloseEmoticonsFontsPopup.setOnClickListener {
            // Any click for which HelperManager.isCrazyTesterClickDetected() returns true is
            // ignored.
            if (!HelperManager.isCrazyTesterClickDetected()) {
                dismissPopupAnimation()
            }
        }
    }

    // assets.list returns null when the folder can't be listed, and then no layout manager or
    // adapter is set. An empty folder still gets an empty adapter.
    private fun setEmoticonList() {
        //get list of all emoticons from assets folder
        val list = activity.assets.list("emoticons")?.toMutableList()

        //if the list is initialized
        if (list != null) {
            val layoutManager = GridLayoutManager(activity, 3)
            rvEmoticonsFonts.layoutManager = layoutManager
            // Posting waits until the view has been laid out, so its width is measured and not
            // still 0. For example, a width of 900 px gives square cells of 300 by 300.
            rvEmoticonsFonts.post {
                //calculate holder sizes
                val size = rvEmoticonsFonts.width / 3
                val heightHolder = size
                val widthHolder = size
                //set adapter
                val emoticonsAdapter =
                    EmoticonsAdapter(activity, list, heightHolder, widthHolder)
                //set emoticon popup reference
                emoticonsAdapter.setEmoticonPopup(this)
                rvEmoticonsFonts.adapter = emoticonsAdapter
            }
        }
    }

    // Sets the flag for the time of the open animation, so that the close button and back press
    // are ignored until the animation ends.
    private fun startPopupAnimation() {
        //start main animation
        HelperManager.startPopupAnimation(activity, clContentPopup, ivPopupBackground)

        //calculate total animation duration
        val duration = activity.resources.getString(R.string.openClosePopupAnimationDurationStartDelay)
            .toLong() + activity.resources.getString(R.string.openClosePopupAnimationDuration).toLong()

        //mark animation in progress
        isAnimationStarted = true
        // The duration is the start delay plus the animation length, both parsed from string
        // resources with toLong(). For example, 200 and 300 give 500 ms. Only onFinish matters
        // here, so the 1000 ms tick interval has no effect.
        object : CountDownTimer(duration, 1000) {
            override fun onFinish() {
                //mark animation finished
                isAnimationStarted = false
            }

            override fun onTick(millisUntilFinished: Long) {}

        }.start()
    }

    private fun dismissPopupAnimation() {
        if (!isAnimationStarted) {
            // The flag is not reset here, so a second back press or close click after dismissal
            // starts does nothing.
            isAnimationStarted = true
            HelperManager.dismissPopupAnimation(activity, clContentPopup, ivPopupBackground, this)
        }
    }

    private fun refreshNativeAd() {
        val builder = AdLoader.Builder(activity, activity.getString(R.string.adMob_native_emoticons_popup))
        builder.forUnifiedNativeAd { ad -> populateNativeAd(ad) }
        builder.withAdListener(object : AdListener() {
            // INVISIBLE hides the container but keeps its space in the layout. The Facebook
            // request then acts as the fallback.
            override fun onAdFailedToLoad(errorCode: Int) {
                nativeContainer.visibility = View.INVISIBLE
                loadFacebookNativeAd()
            }
        })
        val adLoader = builder.build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun loadFacebookNativeAd() {
        val nativeAd = NativeAd(activity, activity.getString(R.string.facebook_native_emoticons_popup))
        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {}
            override fun onError(ad: Ad?, adError: AdError?) {
                //hide the container
                nativeContainer.visibility = View.INVISIBLE
            }

            // onAdLoaded acts only on the NativeAd instance created in this call.
            override fun onAdLoaded(ad: Ad?) {
                //ignore ads other than the requested one
                if (nativeAd != ad) {
                    return
                }
                //make the container visible
                nativeContainer.visibility = View.VISIBLE
                //populate added fb ad
                populateNativeAd(nativeAd)
            }

            override fun onAdClicked(ad: Ad?) {}
            override fun onLoggingImpression(ad: Ad?) {}
        })
        nativeAd.loadAd()
    }

    // The parameter is typed Any so that it can take either SDK's ad. Types other than
    // UnifiedNativeAd and NativeAd are ignored. The colours are passed as resource IDs, not as
    // resolved colour values.
    private fun populateNativeAd(nativeAd: Any) {
        val nativeAdSetting = AdapterWithNative.NativeAdSettings()
        nativeAdSetting.radiusEnabled =
            activity.resources.getBoolean(R.bool.nativeEmoticonsCtaRadius)
        nativeAdSetting.strokeEnabled =
            activity.resources.getBoolean(R.bool.nativeEmoticonsCtaStroke)
        nativeAdSetting.ctaBgdColor = R.color.nativeEmoticonsCtaBgdColor
        nativeAdSetting.ctaTextColor = R.color.nativeEmoticonsCtaTextColor
        nativeAdSetting.titleColor = R.color.nativeEmoticonsTitleColor
        nativeAdSetting.ctaStrokeColor = R.color.nativeEmoticonsCtaStrokeColor
        nativeAdSetting.bgdColor = R.color.nativeEmoticonsBgdColor

        if (nativeAd is UnifiedNativeAd) {
            AdHelperManager.populateNativeAd(
                activity,
                nativeContainer,
                nativeAdSetting,
                nativeAd,
                false
            )
        } else if (nativeAd is NativeAd) {
            AdHelperManager.populateNativeFAd(
                activity,
                nativeContainer,
                nativeAdSetting,
                nativeAd,
                false
            )
        }

    }

    //when dialog resumes
    fun onDialogResume() {
        initAdMob()
    }

    //when back button pressed
    override fun onBackPressed() {
        // Back goes through the animated dismiss, so it obeys the same isAnimationStarted guard as
        // the close button.
        dismissPopupAnimation()
    }
}
