/*
 * Shows a full-screen popup where the user picks left, center or right text alignment, highlights
 * the current choice and reports each pick to the hosting activity when it implements the listener
 * interface. onCreate sets the shared small-popup layout, runs the open animation, hides the size
 * and color sections, wires the clicks and, if enabled, requests a native ad. The
 * isAnimationStarted flag is shared by the open and close paths, so a dismiss request is dropped
 * while the opening runs or once closing has begun. Ads come from AdMob first and, on failure,
 * from Facebook, and both results go through populateNativeAd.
 */
package com.dorlaren.popup_dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline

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
import com.dorlaren.helpers.HelperManager

/**
 * currentAlign should be Gravity.START, CENTER or END, and any other value leaves no button
 * highlighted. bannerSize pushes the content down by that many pixels and moves the ad container
 * by half of it.
 */
class AlignTextPopup(
    private val activity: Activity,
    private val currentAlign: Int,
    private val bannerSize: Int = 0
) :
        Dialog(activity, R.style.full_screen_dialog), View.OnClickListener {

    private var listener: AlignTextPopupListener? = null
    /**
     * Set true when the open animation starts and cleared once its total duration has passed. It
     * is set again when dismissal begins and never cleared afterwards, so only the first dismissal
     * runs.
     */
    internal var isAnimationStarted = false

    init {
        // Without the interface no listener is set, so taps still move the highlight and close the
        // popup but report nothing.
        if (activity is AlignTextPopupListener) {
            setListener(activity)
        }
    }

    private fun setListener(alignTextPopupListener: AlignTextPopupListener) {
        this.listener = alignTextPopupListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The content view must be set before the next calls, because each of them looks views up
        // with findViewById.
        setContentView(R.layout.small_popups)

        startPopupAnimation()
        initAlignTextPopup()
        initAdMob()
    }

    private fun initAdMob() {
        // The boolean resource switches ads on or off. onDialogResume calls this again, so each
        // resume requests a new ad.
        if (activity.resources.getBoolean(R.bool.nativeAlignTextPopup)) {
            // With bannerSize 100, the ad container moves down 50 px while the content gets 100 px
            // of top padding.
            findViewById<RelativeLayout>(R.id.nativeContainer).translationY =
                    bannerSize / 2f

            // These guidelines bound the ad area at 10% to 90% of the width and at 47% of the
            // height.
            findViewById<Guideline>(R.id.leftOfNativeSmallPopups).setGuidelinePercent(0.1f)
            findViewById<Guideline>(R.id.rightOfNativeSmallPopups).setGuidelinePercent(0.9f)
            findViewById<Guideline>(R.id.bottomOfNativeSmallPopups).setGuidelinePercent(0.47f)

            refreshNativeAd()
        }
    }

    private fun initAlignTextPopup() {
        findViewById<ConstraintLayout>(R.id.clContentSmallPopup).setPadding(0, bannerSize, 0, 0)

        findViewById<ConstraintLayout>(R.id.clTextSizeHolder).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clTextColorsHolder).visibility = View.GONE

        // Taps on the outer holder close the popup. clTextAlignHolder matches no branch in
        // onClick, so a tap inside the panel that misses a button is consumed there and does not
        // reach the holder.
        findViewById<ConstraintLayout>(R.id.clHolderSmallPopup).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clTextAlignHolder).setOnClickListener(this)

        findViewById<ImageView>(R.id.btnAlignLeft).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnAlignCenter).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnAlignRight).setOnClickListener(this)

        setSelectedAlign(currentAlign)
    }

    /**
     * This only adds a highlight and never clears one, so onClick calls deselectAlign first.
     * Values other than the three gravities change nothing.
     */
    private fun setSelectedAlign(textAlign: Int) {
        when (textAlign) {
            Gravity.START -> {
                findViewById<ImageView>(R.id.btnAlignLeft)
                        .setBackgroundResource(R.drawable.align_selectior)
            }
            Gravity.CENTER -> {
                findViewById<ImageView>(R.id.btnAlignCenter)
                        .setBackgroundResource(R.drawable.align_selectior)
            }
            Gravity.END -> {
                findViewById<ImageView>(R.id.btnAlignRight)
                        .setBackgroundResource(R.drawable.align_selectior)
            }
        }
    }

    private fun deselectAlign() {
        findViewById<ImageView>(R.id.btnAlignLeft)
                .setBackgroundResource(0)
        findViewById<ImageView>(R.id.btnAlignCenter)
                .setBackgroundResource(0)
        findViewById<ImageView>(R.id.btnAlignRight)
                .setBackgroundResource(0)
    }

    override fun onClick(v: View) {
        if (HelperManager.isCrazyTesterClickDetected()) {
            return
        }

        when {
            // Each branch compares identity against a view looked up again on every click.
            v === findViewById<ConstraintLayout>(R.id.clHolderSmallPopup) -> {
                dismissPopupAnimation()
            }

            v === findViewById<ImageView>(R.id.btnAlignLeft) -> {
                deselectAlign()
                setSelectedAlign(Gravity.START)
                listener?.onTextAlignClick(Gravity.START)
                // The close is delayed so the new highlight shows briefly before the popup
                // animates away.
                dismissPopup()
            }
            v === findViewById<ImageView>(R.id.btnAlignCenter) -> {
                deselectAlign()
                setSelectedAlign(Gravity.CENTER)
                listener?.onTextAlignClick(Gravity.CENTER)
                dismissPopup()
            }
            v === findViewById<ImageView>(R.id.btnAlignRight) -> {
                deselectAlign()
                setSelectedAlign(Gravity.END)
                listener?.onTextAlignClick(Gravity.END)
                dismissPopup()
            }
        }
    }

    private fun dismissPopup() {
        // The total time is 150 ms against a 1000 ms interval, so onTick does nothing useful and
        // onFinish fires after about 150 ms.
        object : CountDownTimer(150, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                dismissPopupAnimation()
            }
        }.start()
    }

    private fun startPopupAnimation() {
        HelperManager.startPopupAnimation(activity,
                findViewById(R.id.clContentPopup), findViewById(R.id.ivPopupBackground))

        // Both durations are string resources parsed with toLong, and a non-numeric value throws
        // NumberFormatException. For example, a 100 ms delay plus a 300 ms duration clears the
        // flag after 400 ms.
        val totalDurationPopupAnimation =
                (activity.resources.getString(R.string.openClosePopupAnimationDurationStartDelay).toLong()
                        + activity.resources.getString(R.string.openClosePopupAnimationDuration).toLong())

        isAnimationStarted = true
        object : CountDownTimer(totalDurationPopupAnimation, 1000) {
            override fun onTick(millisUntilFinished: Long) {

            }

            override fun onFinish() {
                isAnimationStarted = false
            }
        }.start()
    }

    private fun dismissPopupAnimation() {
        // A back press or an outside tap made during the opening animation is ignored, not queued.
        if (!isAnimationStarted) {
            isAnimationStarted = true
            HelperManager.dismissPopupAnimation(activity, findViewById(R.id.clContentPopup),
                    findViewById(R.id.ivPopupBackground), this)
        }
    }

    private fun refreshNativeAd() {
        val builder = AdLoader.Builder(activity, activity.getString(R.string.adMob_native_align_text_popup))

        // This success path leaves the container's visibility as it is, while the Facebook path
        // sets it to VISIBLE before populating.
        builder.forUnifiedNativeAd { nativeAd -> populateNativeAd(nativeAd) }
        builder.withAdListener(object : AdListener() {
            // On an AdMob failure the container is hidden before the Facebook fallback is tried.
            override fun onAdFailedToLoad(errorCode: Int) {
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility =
                        View.INVISIBLE

                loadFacebookNativeAd()
            }
        }).build().loadAd(AdRequest.Builder().build())
    }

    private fun loadFacebookNativeAd() {
        val nativeAd = NativeAd(activity,
                activity.getString(R.string.facebook_native_align_text_popup))

        nativeAd.setAdListener(object : NativeAdListener {

            override fun onLoggingImpression(ad: Ad?) {

            }

            override fun onMediaDownloaded(ad: Ad?) {

            }

            // A Facebook failure leaves the container hidden, and no further source is tried.
            override fun onError(ad: Ad, adError: AdError) {
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility =
                        View.INVISIBLE
            }

            override fun onAdLoaded(ad: Ad) {
                // Callbacks for any ad other than the one created in this call are ignored.
                if (nativeAd != ad) {
                    return
                }

                // Show the ad
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility =
                        View.VISIBLE

                populateNativeAd(nativeAd)
            }

            override fun onAdClicked(ad: Ad?) {

            }
        })

        nativeAd.loadAd()
    }

    /**
     * The parameter is typed Any so that both SDKs' ads share one settings setup. Any other type
     * falls through the when and is not shown.
     */
    private fun populateNativeAd(nativeAd: Any) {
        val nativeAdSettings: AdapterWithNative.NativeAdSettings = AdapterWithNative.NativeAdSettings()
        nativeAdSettings.radiusEnabled = activity.resources.getBoolean(R.bool.nativeAlignTextPopupCtaRadius)
        nativeAdSettings.strokeEnabled = activity.resources.getBoolean(R.bool.nativeAlignTextPopupCtaStroke)
        // The color fields hold resource ids, not resolved color values.
        nativeAdSettings.ctaBgdColor = R.color.nativeAlignTextPopupCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeAlignTextPopupCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeAlignTextPopupTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeAlignTextPopupCtaStrokeColor
        nativeAdSettings.bgdColor = R.color.nativeAlignTextPopupBgdColor

        when (nativeAd) {
            is UnifiedNativeAd -> {
                AdHelperManager.populateNativeAd(activity, findViewById(R.id.nativeContainer), nativeAdSettings, nativeAd)
            }
            is NativeAd -> {
                AdHelperManager.populateNativeFAd(activity, findViewById(R.id.nativeContainer), nativeAdSettings, nativeAd)
            }
        }
    }

    /**
     * alignment is always Gravity.START, CENTER or END, the values sent from onClick.
     */
    interface AlignTextPopupListener {
        fun onTextAlignClick(alignment: Int)
    }

    /**
     * The host calls this on resume, which re-runs the ad setup and requests a fresh ad when ads
     * are enabled.
     */
    fun onDialogResume() {
        initAdMob()
    }

    /**
     * Back goes through the same guarded close animation instead of the default dismiss, so it is
     * ignored while the popup is still opening.
     */
    override fun onBackPressed() {
        dismissPopupAnimation()
    }
}
