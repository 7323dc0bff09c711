/*
 * Shows a full-screen confirmation dialog with a message and Yes/No buttons, animating it open and
 * closed through HelperManager. Taps on Yes, No or the background, and the back key, all go
 * through one dismissal path that the isAnimationStarted flag gates. When the
 * nativeConfirmationPopup flag is set, a native ad loads into nativeContainer, first from AdMob
 * and then from Facebook if AdMob fails. Guideline percentages move the dialog's content to make
 * room for an ad or to take back that room.
 */
package com.dorlaren.popup_dialogs

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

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
 * Notifies the listener only when the passed Activity implements ConfirmationPopupListener, and
 * only on Yes.
 */
class ConfirmationPopup constructor(
    private val activity: Activity,
    private val textMessage: String
) :
    Dialog(activity, R.style.full_screen_dialog), View.OnClickListener {

    private var listener: ConfirmationPopupListener? = null
    /**
     * True while the open animation runs and from the start of dismissal onward, so taps and back
     * presses in those windows do nothing.
     */
    internal var isAnimationStarted = false

    init {
        if (activity is ConfirmationPopupListener)
            setListener(activity)
    }

    private fun setListener(confirmationPopupListener: ConfirmationPopupListener?) {
        listener = confirmationPopupListener
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.confirmation_popup)
        // The animation starts before listeners are attached, which sets isAnimationStarted before
        // any tap can reach dismissPopupAnimation.
        startPopupAnimation()
        initConfirmationPopup()
        initAdMob()
    }

    private fun initAdMob() {

        // Each call issues a fresh ad request, both from onCreate and from every onDialogResume.
        if (activity.resources.getBoolean(R.bool.nativeConfirmationPopup)) {

            refreshNativeAd()

        }
    }

    private fun initConfirmationPopup() {
        findViewById<TextView>(R.id.tvYesConfirmationPopup).setOnClickListener(this)
        findViewById<TextView>(R.id.tvNoConfirmationPopup).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivPopupBackground).setOnClickListener(this)
        findViewById<TextView>(R.id.tvTextConfirmationPopup).text = textMessage
    }

    /**
     * Method for opening confirmationPopup
     */
    @SuppressLint("SetTextI18n")
    private fun startPopupAnimation() {
        HelperManager.startPopupAnimation(
            activity,
            findViewById(R.id.clContentPopup),
            findViewById(R.id.ivPopupBackground)
        )
        (activity.resources.getString(R.string.openClosePopupAnimationDurationStartDelay)
            .toLong() + activity.resources.getString(R.string.openClosePopupAnimationDuration)
            .toLong())
            .also {
                isAnimationStarted = true
                // Only onFinish matters; the 1000 ms tick interval has no effect on the timing.
                object : CountDownTimer(it, 1000) {
                    override fun onTick(millisUntilFinished: Long) {}
                    override fun onFinish() {
                        isAnimationStarted = false
                    }
                }.start()
            }
    }

    /**
     * On click method to detect which view is pressed
     */
    override fun onClick(v: View?) {
        // The clicked view is matched by equality against each looked-up view; any other view is
        // ignored.
        when (v) {
            findViewById<TextView>(R.id.tvYesConfirmationPopup) -> {
                // The listener runs before the dismissal animation starts.
                listener?.onConfirmationPopupClickYes()
                dismissPopupAnimation()
            }
            findViewById<TextView>(R.id.tvNoConfirmationPopup) -> dismissPopupAnimation()
            findViewById<ImageView>(R.id.ivPopupBackground) -> dismissPopupAnimation()
        }
    }

    /**
     * Method for dismissing confirmationPopup
     */
    private fun dismissPopupAnimation() {
        // Once dismissal starts, the flag is never cleared, so later calls are no-ops.
        if (!isAnimationStarted) {
            isAnimationStarted = true

            HelperManager.dismissPopupAnimation(
                activity,
                findViewById(R.id.clContentPopup),
                findViewById(R.id.ivPopupBackground),
                this
            )

        }
    }

    /**
     * Method for onResume lifeCycle detect
     */
    fun onDialogResume() {
        // Lets the host Activity trigger a new ad load when it resumes.
        initAdMob()
    }

    override fun onBackPressed() {
        // The back key animates the dialog out instead of closing it immediately.
        dismissPopupAnimation()
    }

    private fun refreshNativeAd() {

        val builder =
            AdLoader.Builder(activity, activity.getString(R.string.adMob_native_confirmation_popup))
        // On success, the AdMob ad goes straight to the shared populateNativeAd.
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            populateNativeAd(unifiedNativeAd)

        }

        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                val adFrame = findViewById<RelativeLayout>(R.id.nativeContainer)
                // INVISIBLE hides the container but keeps its layout space while the Facebook
                // fallback loads.
                adFrame.visibility = View.INVISIBLE
                loadFacebookNativeAd()
            }
        }).build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    private fun loadFacebookNativeAd() {

        // Used only after AdMob fails, with its own placement string.
        val nativeAd: NativeAd =
            NativeAd(activity, activity.getString(R.string.facebook_native_confirmation_popup))

        nativeAd.setAdListener(object : NativeAdListener {
            override fun onMediaDownloaded(ad: Ad?) {

            }

            override fun onLoggingImpression(ad: Ad?) {

            }

            override fun onAdLoaded(ad: Ad?) {
                // Native ad is loaded and ready to be displayed
                if (nativeAd != ad) {
                    // Ignores callbacks for any ad other than the one created here.
                    return
                }

                val adFrame = findViewById<RelativeLayout>(R.id.nativeContainer)
                adFrame.visibility = View.VISIBLE
                populateNativeAd(nativeAd)

            }

            override fun onAdClicked(ad: Ad?) {

            }

            override fun onError(ad: Ad?, adError: AdError?) {
                val adFrame = findViewById<RelativeLayout>(R.id.nativeContainer)
                adFrame.visibility = View.INVISIBLE

                // Without an ad, the content moves back up to the 0.35–0.6 band, compared with
                // 0.55–0.8 when an ad is shown.
                findViewById<Guideline>(R.id.topOfConfirmationPopup).setGuidelinePercent(0.35f)
                findViewById<Guideline>(R.id.bottomOfConfirmationPopup).setGuidelinePercent(0.6f)
            }
        })

        // Initiate a request to load an ad.
        nativeAd.loadAd()
    }

    /**
     * Takes Any so that one method serves both SDKs; the ad is dispatched by its runtime type.
     */
    private fun populateNativeAd(nativeAd: Any) {
        // These percentages are set before checkIsSmallDevice, which can overwrite them on small
        // screens.
        findViewById<Guideline>(R.id.topOfConfirmationPopup).setGuidelinePercent(0.55f)
        findViewById<Guideline>(R.id.bottomOfConfirmationPopup).setGuidelinePercent(0.8f)
        // Settings are built from the popup-specific bool and color resources and then handed to
        // the SDK-specific helper.
        checkIsSmallDevice()
        AdapterWithNative.NativeAdSettings().apply {
            radiusEnabled = activity.resources.getBoolean(R.bool.nativeConfirmationPopupCtaRadius)
            strokeEnabled = activity.resources.getBoolean(R.bool.nativeConfirmationPopupCtaStroke)
            ctaBgdColor = R.color.nativeConfirmationPopupCtaBgdColor
            ctaTextColor = R.color.nativeConfirmationPopupCtaTextColor
            titleColor = R.color.nativeConfirmationPopupTitleColor
            ctaStrokeColor = R.color.nativeConfirmationPopupCtaStrokeColor
            bgdColor = R.color.nativeConfirmationPopupBgdColor
        }.also {

            // An object of any other type gets no ad content, although the guidelines have already
            // moved.
            when (nativeAd) {
                is UnifiedNativeAd -> AdHelperManager.populateNativeAd(
                    activity,
                    findViewById(R.id.nativeContainer),
                    it,
                    nativeAd
                )
                is NativeAd -> AdHelperManager.populateNativeFAd(
                    activity,
                    findViewById(R.id.nativeContainer),
                    it,
                    nativeAd
                )
            }

        }
    }

    interface ConfirmationPopupListener {
        fun onConfirmationPopupClickYes()
    }

    /**
     * Adjusts only the layout for the ad state, and is called only from populateNativeAd.
     */
    private fun checkIsSmallDevice() {

        val metrics: DisplayMetrics = activity.resources.displayMetrics
        val density = metrics.density

        // Applies only to low-density screens that are not marked xlarge. For example, a density
        // of 1.0 moves the content to 0.65–0.9 and frames the ad between 0.1 and 0.9 horizontally,
        // ending at 0.6.
        if (density < 1.1 && !activity.resources.getBoolean(R.bool.isXlarge)) {
            findViewById<Guideline>(R.id.topOfConfirmationPopup).setGuidelinePercent(0.65f)
            findViewById<Guideline>(R.id.bottomOfConfirmationPopup).setGuidelinePercent(0.9f)
            findViewById<Guideline>(R.id.bottomOfNativeConfirmationPopup).setGuidelinePercent(0.6f)
            findViewById<Guideline>(R.id.leftOfNativeConfirmationPopup).setGuidelinePercent(0.1f)
            findViewById<Guideline>(R.id.rightOfNativeConfirmationPopup).setGuidelinePercent(0.9f)


        }
    }

}
