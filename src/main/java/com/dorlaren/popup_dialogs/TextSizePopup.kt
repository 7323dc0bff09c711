/*
 * A full-screen dialog that lets the user choose a text scale with a seek bar and reports each
 * change to the host activity, if that activity implements the nested listener interface. onCreate
 * inflates the shared small-popup layout, starts the open animation, hides the colour and
 * alignment sections, and loads a native ad when a boolean resource enables it. The ad path tries
 * AdMob first and falls back to a Facebook native ad on failure; both end in populateNativeAd,
 * which picks a renderer by the ad's runtime type. A flag shared by the open and dismiss
 * animations keeps dismissal from starting while the open animation runs.
 */
package com.dorlaren.popup_dialogs

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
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

class TextSizePopup(private val activity: Activity, private val currentProgress: Float, private val bannerSize: Int = 0) : Dialog(activity, R.style.full_screen_dialog), View.OnClickListener {

    private var listener: TextSizePopupListener? = null

    /**
     * The listener is set only when the activity implements the interface; otherwise seek bar
     * changes are dropped by the safe call.
     */
    init {
        if (activity is TextSizePopupListener) {
            setListener(activity)
        }
    }

    private fun setListener(listener: TextSizePopupListener?) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.small_popups)
        startPopupAnimation()
        initTextSizePopup()
        initAdMob()
    }

    private fun initAdMob() {
        if (activity.resources.getBoolean(R.bool.nativeTextSizePopup)) {
            // Shifts the ad down by half the banner height, alongside the full bannerSize top
            // padding applied to the content.
            findViewById<RelativeLayout>(R.id.nativeContainer).translationY = bannerSize / 2F
            refreshNativeAd()
        }
    }

    private fun initTextSizePopup() {
        findViewById<ConstraintLayout>(R.id.clContentSmallPopup).setPadding(0, bannerSize, 0, 0)
        findViewById<ConstraintLayout>(R.id.clTextColorsHolder).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.clTextAlignHolder).visibility = View.GONE
        // The outer holder dismisses on tap. The text size holder is also registered, but onClick
        // has no branch for it, so taps on it do nothing.
        findViewById<ConstraintLayout>(R.id.clHolderSmallPopup).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.clTextSizeHolder).setOnClickListener(this)
        // Seek bar progress maps to text scale as (progress + minScale) / 25
        findViewById<SeekBar>(R.id.seekBarItemNP).progress = (currentProgress * 25).toInt() - minScale
        // The listener is attached after the initial progress is set, so that value is not
        // reported back. Example: scale 1.0 gives 25 - 10 = 15; toInt truncates any fraction.
        setSeekBarChangeListener()
    }

    private fun setSeekBarChangeListener() {
        findViewById<SeekBar>(R.id.seekBarItemNP).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Example: progress 15 gives (15 + 10) / 25 = 1.0. This fires for user drags and
                // code changes alike, because fromUser is ignored.
                listener?.onSeekBarProgressChanged((progress + minScale) / 25F)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    override fun onClick(v: View?) {
        if (HelperManager.isCrazyTesterClickDetected()) {
            return
        }
        // The tapped view is matched by comparing it with the view looked up by id.
        when (v) {
            findViewById<ConstraintLayout>(R.id.clHolderSmallPopup) -> {
                dismissPopupAnimation()
            }
        }
    }

    /**
     * True from the start of the open animation until its timer ends, and again from the first
     * dismissal on; nothing clears it after dismissal.
     */
    private var isAnimationStarted: Boolean = false

    private fun startPopupAnimation() {
        HelperManager.startPopupAnimation(activity, findViewById(R.id.clContentPopup), findViewById(R.id.ivPopupBackground))
        // Start delay and duration come from string resources parsed as Long, e.g. 200 + 300 gives
        // 500 ms; a non-numeric string makes toLong throw.
        val fullOpenCloseDuration: Long = activity.resources.getString(R.string.openClosePopupAnimationDurationStartDelay).toLong() + activity.resources.getString(R.string.openClosePopupAnimationDuration).toLong()
        isAnimationStarted = true
        // Only onFinish matters here; the 1000 ms tick interval has no effect.
        object : CountDownTimer(fullOpenCloseDuration, 1000) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                isAnimationStarted = false
            }
        }.start()
    }

    private fun dismissPopupAnimation() {
        // Calls during the open animation, or after a dismissal has begun, are ignored.
        if (!isAnimationStarted) {
            isAnimationStarted = true
            HelperManager.dismissPopupAnimation(activity, findViewById(R.id.clContentPopup), findViewById(R.id.ivPopupBackground), this)
        }
    }

    private fun refreshNativeAd() {
        // A successful AdMob load goes straight to populateNativeAd; only failure triggers the
        // Facebook fallback.
        val adLoader: AdLoader = AdLoader.Builder(activity, activity.getString(R.string.adMob_native_text_size_popup)).forUnifiedNativeAd { unifiedNativeAd -> populateNativeAd(unifiedNativeAd) }
                .withAdListener(object : AdListener() {
                    // The container stays invisible unless the Facebook ad later loads.
                    override fun onAdFailedToLoad(errorCode: Int) {
                        findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.INVISIBLE
                        loadFacebookNativeAd()
                    }
                }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun loadFacebookNativeAd() {
        val nativeAd: NativeAd = NativeAd(activity, activity.getString(R.string.facebook_native_text_size_popup))
        val facebookAdListener: NativeAdListener = object : NativeAdListener{
            override fun onMediaDownloaded(ad: Ad?) {}

            override fun onError(ad: Ad?, adError: AdError?) {
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.INVISIBLE
            }

            override fun onAdLoaded(ad: Ad?) {
                // Ignores callbacks that belong to any other ad instance.
                if (nativeAd != ad) return
                findViewById<RelativeLayout>(R.id.nativeContainer).visibility = View.VISIBLE
                populateNativeAd(nativeAd)
            }

            override fun onAdClicked(ad: Ad?) {}

            override fun onLoggingImpression(ad: Ad?) {}
        }

        nativeAd.setAdListener(facebookAdListener)
        nativeAd.loadAd()
    }

    /**
     * Typed as Any so both SDK ad types share one settings setup; any other type leaves the
     * container unchanged.
     */
    private fun populateNativeAd(nativeAd: Any) {
        checkIsSmallDevice()
        val nativeAdSettings: AdapterWithNative.NativeAdSettings = AdapterWithNative.NativeAdSettings()
        nativeAdSettings.radiusEnabled = activity.resources.getBoolean(R.bool.nativeTextSizePopupCtaRadius)
        nativeAdSettings.strokeEnabled = activity.resources.getBoolean(R.bool.nativeTextSizePopupCtaStroke)
        nativeAdSettings.ctaBgdColor =R.color.nativeTextSizeCtaBgdColor
        nativeAdSettings.ctaTextColor = R.color.nativeTextSizeCtaTextColor
        nativeAdSettings.titleColor = R.color.nativeTextSizeTitleColor
        nativeAdSettings.ctaStrokeColor = R.color.nativeTextSizeCtaStrokeColor
        nativeAdSettings.bgdColor= R.color.nativeTextSizeBgdColor
        when (nativeAd) {
            is UnifiedNativeAd -> {
                AdHelperManager.populateNativeAd(activity, findViewById<RelativeLayout>(R.id.nativeContainer), nativeAdSettings, nativeAd)
            }
            is NativeAd -> {
                AdHelperManager.populateNativeFAd(activity, findViewById<RelativeLayout>(R.id.nativeContainer), nativeAdSettings, nativeAd)
            }
        }
    }

    private fun checkIsSmallDevice() {
        // Applies only to screens with density below 1.1, such as 1.0, that are not flagged as
        // xlarge; these get a more compact guideline layout.
        if (activity.resources.displayMetrics.density < 1.1 && !activity.resources.getBoolean(R.bool.isXlarge)) {
            findViewById<Guideline>(R.id.bottomOfNativeSmallPopups).setGuidelinePercent(0.47F)
            findViewById<Guideline>(R.id.topOfSmallPopup).setGuidelinePercent(0.3F)
            findViewById<Guideline>(R.id.bottomOfSmallPopup).setGuidelinePercent(0.9F)
        }

    }

    /**
     * Hosts can call this on resume to request a fresh ad. It does nothing when the resource flag
     * is off.
     */
    fun onDialogResume() {
        initAdMob()
    }

    interface TextSizePopupListener {
        fun onSeekBarProgressChanged(progress: Float)
    }

    /**
     * Back uses the same guarded animated dismissal instead of closing at once.
     */
    override fun onBackPressed() {
        dismissPopupAnimation()
    }

    companion object {
        /**
         * Offsets seek bar progress, so progress 0 maps to a scale of 10 / 25 = 0.4.
         */
        private const val minScale = 10

    }
}
