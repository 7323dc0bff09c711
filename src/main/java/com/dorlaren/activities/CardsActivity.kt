/*
 * Shows a category's card previews in a cover-flow carousel, opens the card editor when a card is
 * tapped, and mixes native ads into the carousel's list. The title and icon come from the
 * "categoryName" extra; the carousel waits until it has been measured, then gets an adapter over
 * mData, a list holding preview file names and ad placeholder items. Ads come from AdMob first
 * and, if that request fails, from Facebook's NativeAdsManager. When ads arrive, setData inserts
 * placeholders into mData and setNative hands the ads and their positions to the adapter. Optional
 * rotate animations run on start, on card tap, on return and on back, and isAnimationStarted keeps
 * them from overlapping and holds back ad refresh while one runs.
 */
package com.dorlaren.activities

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdsManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.dorlaren.MasterActivity
import com.dorlaren.R
import com.dorlaren.ad_mob_helpers.BannerListener
import com.dorlaren.adapters.AdapterWithNative
import com.dorlaren.adapters.CardsAdapter
import com.dorlaren.helpers.HelperManager
import com.gtomato.android.ui.transformer.CoverFlowViewTransformer
import com.gtomato.android.ui.widget.CarouselView

import java.util.Locale

import me.grantland.widget.AutofitTextView

class CardsActivity() : MasterActivity(), CardsAdapter.CardsAdapterListener, NativeAdsManager.Listener {
    /**
     * Set when a tap or back animation begins. It blocks a second tap or back press and holds back
     * onResume's ad refresh until reverseCardAnimation clears it.
     */
    private var isAnimationStarted: Boolean = false
    /**
     * Set on card tap so that onResume, on return from the editor, rotates the content back into
     * view once.
     */
    private var showReverseCardAnimation: Boolean = false
    /**
     * Holds the count of ads last passed to setNative.
     */
    private var numberOfAds: Int = 0

    var categoryName = ""
    /**
     * Preview file names (Strings) interleaved with NativeAdItem placeholders. setData adds
     * placeholders here and refreshNativeAds removes them.
     */
    var mData = ArrayList<Any>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_screen)
        initCardsActivity()
        // With animation enabled, startActivityAnimation calls initAdMob when its rotation ends,
        // so the banner and native loads wait until the content has rotated in.
        if (!resources.getBoolean(R.bool.isAppAnimationEnabled)) initAdMob()
    }

    private fun initAdMob() {
        val bannerListener = BannerListener(this)
        setBanner(
            applicationContext.getString(R.string.adMob_banner_cards_activity),
            bannerListener.getBannerAdListener(
                findViewById<RelativeLayout>(R.id.rlAdViewHolder),
                applicationContext.getString(R.string.facebook_banner_cards_activity)
            )
        )
        // Native ads in the card list load only when this resource flag is on; the banner is set
        // either way.
        if (applicationContext.resources.getBoolean(R.bool.nativeCardsList)) {

            loadNativeAd()


        }
    }

    private fun initCardsActivity() {
        val bold =
            Typeface.createFromAsset(assets, applicationContext.resources.getString(R.string.nameOfAppFontBold))
        val tvTitle = findViewById<AutofitTextView>(R.id.tvUpperTextHomeScreen)
        tvTitle.typeface = bold
        // Without the extra, the title keeps its layout text and no card list is built.
        intent.getStringExtra("categoryName")?.let {
            categoryName = it
            setCardNameAndIcon()
            setCardList()

        }
        if (resources.getBoolean(R.bool.isAppAnimationEnabled)) {
            startActivityAnimation()
        }

        val ivCard = findViewById<ImageView>(R.id.ivCardIconHomeScreen)
        val param = ivCard.layoutParams as ConstraintLayout.LayoutParams
        // Sets the icon's width-to-height ratio in ConstraintLayout's "w:h" format.
        param.dimensionRatio = "258:294"
    }



    private fun setCardNameAndIcon() {
        val cardID: Int =
            HelperManager.getDrawableIdentifier(this@CardsActivity, "${categoryName}_illustration_ic")
        // A zero id is treated as no drawable, so the icon keeps what the layout shows.
        if (cardID != 0) {
            Glide.with(this@CardsActivity)
                .asBitmap()
                .load(cardID)
                .into(findViewById<ImageView>(R.id.ivCardIconHomeScreen))
        }


        val titleCat = findViewById<AutofitTextView>(R.id.tvUpperTextHomeScreen)
        // Capitalises only the first character, e.g. "birthday" becomes "Birthday"; the rest of
        // the name is unchanged.
        titleCat.text = with(categoryName) {
            replaceFirstChar {
                if (it.isLowerCase()) it.toString().uppercase(Locale.getDefault())
                else it.toString()
            }
        }
    }

    private fun setCardList() {
        val cardsList = findViewById<CarouselView>(R.id.cvCardList)
        // Item sizes come from the carousel's measured size, which is zero before layout, so the
        // list is built inside afterMeasured.
        afterMeasured(cardsList) {
            val path: String = "cards/${categoryName}/preview"
            // Sorts by the digits in each name, so "card2.png" comes before "card10.png", while
            // plain string order would put "card10" first. Names without digits count as 0.
            val imagesOnDisk: MutableList<String>? = applicationContext.assets.list(path)?.toMutableList()?.also { thumbs ->
                thumbs.sortWith(Comparator { thumbOne, thumbTwo -> extractInt(thumbOne) - extractInt(thumbTwo) })
            }
            // Each item takes 95% of the carousel's height and 65% of its width; a carousel 1000
            // wide and 800 tall gives items 650 wide and 760 tall.
            val itemHeight =
                (findViewById<CarouselView>(R.id.cvCardList).height * 0.95f).toInt()
            val itemWidth: Int =
                (findViewById<CarouselView>(R.id.cvCardList).width * 0.65f).toInt()
            // A null listing leaves the carousel without an adapter.
            imagesOnDisk?.let {
                mData.addAll(it)


                val nativeAdSettings = AdapterWithNative.NativeAdSettings().apply {
                    radiusEnabled = resources.getBoolean(R.bool.nativeCardsListCtaRadius)
                    strokeEnabled = resources.getBoolean(R.bool.nativeCardsListCtaStroke)
                    ctaBgdColor = R.color.nativeCardsListCtaBgdColor
                    ctaTextColor = R.color.nativeCardsListCtaTextColor
                    titleColor = R.color.nativeCardsListTitleColor
                    ctaStrokeColor = R.color.nativeCardsListCtaStrokeColor
                    bgdColor = R.color.nativeCardsListBgdColor
                    nativeContainerPaddingPercent = 0.1f
                }

                // mData is passed in. setData and refreshNativeAds later change this list in
                // place, and setNative or refreshNativeAds then call notifyDataSetChanged.
                val cardsAdapter = CardsAdapter(
                    this@CardsActivity,
                    mData,
                    path,
                    itemHeight,
                    itemWidth,
                    nativeAdSettings = nativeAdSettings,
                    isBigNative = true
                )

                findViewById<CarouselView>(R.id.cvCardList).setAdapter(cardsAdapter)
                setRecycleViewAnimation()
            }

        }
    }

    /**
     * Strips every non-digit and parses the rest: "card_07.png" gives 7 and "cover.png" gives 0. A
     * digit run too long for Int makes toInt throw.
     */
    fun extractInt(str: String): Int {
        return "\\D".toRegex().replace(str, "").let {
            if (it.isEmpty()) 0 else it.toInt()
        }
    }

    internal fun setRecycleViewAnimation() {
        val cardsList = findViewById<CarouselView>(R.id.cvCardList)
        cardsList.setTransformer(object : CoverFlowViewTransformer() {
            // With pos as the item's offset from the centre item, the item shifts by half its
            // width per step and shrinks by 30% per step around its own centre. For example, pos=1
            // gives a shift of 0.5×width and a scale of 0.7, and pos=2 gives a scale of 0.4.
            override fun transform(view: View, pos: Float) {
                setOffsetXPercent(0.5f)
                mScaleYFactor = -0.3f
                val measuredWidth = view.measuredWidth
                val measuredHeight = view.measuredHeight
                view.pivotX = measuredWidth.toFloat() / 2.0f
                view.pivotY = measuredHeight.toFloat() / 2.0f
                view.translationX = pos * measuredWidth * mOffsetXPercent
                view.scaleY = 1.0f + Math.abs(pos) * mScaleYFactor
                view.scaleX = 1.0f + Math.abs(pos) * mScaleYFactor
            }
        })

    }

    /**
     * Runs f once, on the first layout pass where the view has nonzero width and height. The
     * listener removes itself before calling f, so later layouts don't run f again.
     */
    private fun afterMeasured(target: View, f: (View) -> Unit) {
        target.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (target.measuredWidth > 0 && target.measuredHeight > 0) {
                    target.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    f(target)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // On return from the editor after a tap animation, the content is still held at 90 degrees
        // by fillAfter, so this rotates it back.
        if (resources.getBoolean(R.bool.isAppAnimationEnabled) && showReverseCardAnimation) {
            showReverseCardAnimation = false
            reverseCardAnimation()
        }
        // Refreshes only after an ad load has finished or failed, and not while an animation is
        // running. In that case reverseCardAnimation refreshes when it ends.
        if (isRefreshNativeEnabled && !isAnimationStarted) {
            refreshNativeAds()
        }
    }


    override fun onCardClick(categoryName: String, imageName: String) {
        if (applicationContext.resources.getBoolean(R.bool.isAppAnimationEnabled)) {
            onCardClickAnimation(categoryName, imageName)
        } else {
            startCreateCardActivity(categoryName, imageName)
        }
    }

    private fun startCreateCardActivity(categoryName: String, imageName: String) {
        val intent = Intent(this, CreateCardActivity::class.java)
        intent.putExtra("categoryName", categoryName)
        intent.putExtra("imageName", imageName)
        startActivity(intent)
    }

    /**
     * Once a back or tap animation has started, further back presses are ignored.
     */
    override fun onBackPressed() {
        if (!isAnimationStarted) {
            isAnimationStarted = true
            if (resources.getBoolean(R.bool.isAppAnimationEnabled)) finishActivityAnimation()
            else finish()
        }
    }

    lateinit var adLoader: AdLoader
    private var isRefreshNativeEnabled: Boolean = false
    private var nativePositions: ArrayList<Int> = arrayListOf()


    private fun startActivityAnimation() {
        findViewById<ConstraintLayout>(R.id.clMovableContent).visibility = View.GONE

        // Rotates about the view's top-left corner (pivot 0,0 relative to itself), from -90
        // degrees to upright.
        val animation = RotateAnimation(
            -90F, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.duration = resources.getInteger(R.integer.animationDurationOnStartActivity).toLong()

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                initAdMob()
            }

            override fun onAnimationStart(animation: Animation?) {
                // Content stays GONE until the animation starts, so it is never drawn upright
                // before rotating in.
                findViewById<ConstraintLayout>(R.id.clMovableContent).visibility = View.VISIBLE
            }
        })

        findViewById<ConstraintLayout>(R.id.clMovableContent).startAnimation(animation)
    }

    private fun finishActivityAnimation() {
        val animation = RotateAnimation(
            0f, -90f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        // fillAfter holds the view at -90 degrees until finish() so it doesn't snap back upright.
        animation.fillAfter = true
        animation.isFillEnabled = true
        animation.duration = resources.getInteger(R.integer.animationDurationFinishActivity).toLong()

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                finish()
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })



        findViewById<ConstraintLayout>(R.id.clMovableContent).startAnimation(animation)


    }

    private fun onCardClickAnimation(categoryName: String, imageName: String) {
        // A second tap during an animation is ignored.
        if (isAnimationStarted) return
        isAnimationStarted = true
        showReverseCardAnimation = true
        // The content rotates out to 90 degrees, and the editor starts only when the rotation
        // ends.
        val animation = RotateAnimation(
            0f, 90f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f
        )

        animation.fillAfter = true
        animation.isFillEnabled = true

        animation.duration = resources.getInteger(R.integer.animationDurationStartActivity).toLong()
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                startCreateCardActivity(categoryName, imageName)
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        findViewById<ConstraintLayout>(R.id.clMovableContent).startAnimation(animation)
    }

    private fun reverseCardAnimation() {
        val animation = RotateAnimation(
            90F, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f
        )
        animation.fillAfter = true
        animation.isFillEnabled = true

        animation.duration =
            resources.getInteger(R.integer.animationDurationReverseFinishActivity).toLong()

        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                // Clearing the flag lets taps, back presses and onResume refresh work again.
                isAnimationStarted = false
                if (isRefreshNativeEnabled) {
                    refreshNativeAds()
                }
            }

            override fun onAnimationStart(animation: Animation?) {

            }
        })
        findViewById<ConstraintLayout>(R.id.clMovableContent).startAnimation(animation)
    }

    private lateinit var mNativeAdsManager: NativeAdsManager
    private var isNativeAdded = false
    private val mNativeAds: MutableList<Any> = arrayListOf()



    /**
     * Passes the ads and ad positions to the adapter and redraws it. It then scrolls to the
     * current position plus the placeholders at or before it, so the same card stays in view. Does
     * nothing while the carousel has no adapter.
     */
    fun setNative(mNativeAds: List<Any>) {
        numberOfAds = mNativeAds.size
        findViewById<CarouselView>(R.id.cvCardList).adapter?.let {adapter->
            findViewById<CarouselView>(R.id.cvCardList).adapter?.let {
                (it as AdapterWithNative).setNativeAds(mNativeAds)
            }
            findViewById<CarouselView>(R.id.cvCardList).adapter?.let {
                (it as AdapterWithNative).setNativePositions(nativePositions)
            }
            adapter.notifyDataSetChanged()

            findViewById<CarouselView>(R.id.cvCardList).scrollToPosition(
                findViewById<CarouselView>(R.id.cvCardList).currentAdapterPosition + getNumberOfAdsBeforePos(
                    findViewById<CarouselView>(R.id.cvCardList).currentAdapterPosition
                )
            )


        }
    }



    /**
     * Computes ad slot indexes from two resource values and inserts a NativeAdItem at each slot
     * that lacks one. Slots are computed from the size before inserting, and inserting in
     * ascending order shifts later cards right. So with start=2 and 3 between, placeholders land
     * at 2 and 6 with three cards between them.
     */
    private fun setData() {
        val itemsBetweenAds = applicationContext.resources.getInteger(R.integer.adMob_native_cards_activity_after_at_x)
        val start = applicationContext.resources.getInteger(R.integer.adMob_native_cards_activity_start_at_x)
        nativePositions.clear()
        val size = mData.size
        // One ad slot every itemsBetweenAds+1 items, starting at start. For example, start=2,
        // itemsBetweenAds=3 and 10 items give slots 2, 6 and 10, and 10 is dropped by the size
        // check below.
        for (i in 0..(size / (itemsBetweenAds + 1))) {
            val pos = start + i * (itemsBetweenAds + 1)
            if (pos < mData.size)
                nativePositions.add(pos)
        }
        nativePositions.forEach {
            // A slot already holding a placeholder is left alone, so placeholders don't stack.
            if (mData[it] !is AdapterWithNative.NativeAdItem) {
                mData.add(it, AdapterWithNative.NativeAdItem())
            }
        }
        findViewById<CarouselView>(R.id.cvCardList).adapter?.let {
            (it as AdapterWithNative).setNativePositions(nativePositions)
        }
    }

    private fun loadNativeAd() {



        // Requests up to 5 AdMob ads, and the callback runs once per ad. Placeholders are inserted
        // and the adapter updated only once loading has stopped, so a batch is applied once.
        adLoader = AdLoader.Builder(
            this,
            getString(R.string.adMob_native_cards_activity)
        )
            .forUnifiedNativeAd { unifiedNativeAd: UnifiedNativeAd ->
                mNativeAds.add(unifiedNativeAd)
                if (!adLoader.isLoading) {
                    isNativeAdded = true
                    isRefreshNativeEnabled = true
                    setData()
                    setNative(mNativeAds)
                }
            }.withAdListener(object : AdListener() {
                // On AdMob failure, the flag still lets later resumes refresh, and loading falls
                // back to Facebook native ads.
                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    isRefreshNativeEnabled = true
                    isNativeAdded = false
                    if (!adLoader.isLoading)
                        setNative(mNativeAds)
                    destroyNativeAds()
                    loadFbNativeAd()
                }
            }).build()
        adLoader.loadAds(AdRequest.Builder().build(), 5)
    }

    private fun loadFbNativeAd() {
        // Requests up to 5 Facebook native ads; results arrive in onAdsLoaded or onAdError on this
        // activity.
        mNativeAdsManager = NativeAdsManager(
            this, getString(R.string.facebook_native_cards_activity)
            , 5
        )
        mNativeAdsManager.loadAds()
        mNativeAdsManager.setListener(this)
    }

    //called when native add is loaded from facebook
    override fun onAdsLoaded() {
        isNativeAdded = true
        isRefreshNativeEnabled = true
        // Takes each unique ad once from the manager.
        val nativeAdCount: Int = mNativeAdsManager.uniqueNativeAdCount
        for (i in 0 until nativeAdCount) {
            val nativeAd: NativeAd = mNativeAdsManager.nextNativeAd()
            mNativeAds.add(nativeAd)
        }
        setData()
        setNative(mNativeAds)
    }

    //called when failed load native add from facebook
    override fun onAdError(e: AdError?) {
        // No placeholders are inserted, but the flag lets the next resume try loading again.
        isRefreshNativeEnabled = true
        isNativeAdded = false
    }

    //destroy ALL native ads
    private fun destroyNativeAds() {
        // Each SDK ad object is destroyed according to its type, then the list is emptied; other
        // objects are simply dropped.
        if (mNativeAds.isEmpty()) return
        for (adObj in mNativeAds) {
            if (adObj is UnifiedNativeAd) adObj.destroy()
            else if (adObj is NativeAd) adObj.destroy()
        }
        mNativeAds.clear()
        isNativeAdded = false
    }

    /**
     * Releases ad objects before the activity is torn down.
     */
    override fun onDestroy() {
        destroyNativeAds()
        super.onDestroy()
    }

    /**
     * Removes every placeholder, then keeps the same card in view by scrolling back by the number
     * removed before the current position. Then it destroys the old ads and requests a new batch.
     * For example, at position 7 with placeholders at 2 and 6, it scrolls to 5.
     */
    private fun refreshNativeAds() {
        // With an empty list there is nothing to show ads between, so no new load is started.
        if (mData.size <= 0) return
        //remove all native add objects
        if (isNativeAdded) {
            var adRemoved = false
            var removedAds = 0

            val currentPos = findViewById<CarouselView>(R.id.cvCardList).currentAdapterPosition
            // Walking from the end keeps the indexes not yet visited valid while items are
            // removed.
            for (index in mData.size - 1 downTo 0) {
                if (mData[index] is AdapterWithNative.NativeAdItem) {
                    // Only placeholders before the current item shift its index.
                    if (index < currentPos) {
                        removedAds += 1
                    }
                    mData.remove(mData[index])
                    adRemoved = true
                }
            }
            if (adRemoved) {
                destroyNativeAds()
                findViewById<CarouselView>(R.id.cvCardList).scrollToPosition(currentPos - removedAds)
                findViewById<CarouselView>(R.id.cvCardList).adapter?.notifyDataSetChanged()
            }
        }
        loadNativeAd()
    }

    /**
     * Counts placeholders up to a card position given without ads, widening the window by one for
     * each placeholder counted. For position 3 with placeholders at 2 and 6: index 2 ≤ 3 counts
     * one; index 6 > 3+1 stops the scan and returns 1, so setNative scrolls to 4.
     */
    private fun getNumberOfAdsBeforePos(position: Int): Int {
        var howManyAdsBeforePos = 0
        mData.forEachIndexed { index, item ->
            if (item is AdapterWithNative.NativeAdItem)
                if (index <= position + (howManyAdsBeforePos)) {
                    howManyAdsBeforePos += 1
                } else {
                    return howManyAdsBeforePos
                }
        }

        return howManyAdsBeforePos
    }

}
