/*
 * Shows category names as cards in a cover-flow carousel and mixes native ads into the same list,
 * trying AdMob first and Facebook second. onCreate builds the screen, then starts the loading
 * screen and banner. Once the loading screen is gone, native ads are loaded. Loaded ads are
 * collected in mNativeAds, setData inserts NativeAdItem placeholders into mData, and setNative
 * passes the ads and slot indexes to the adapter. A card tap rotates the content out before
 * opening CardsActivity. The next onResume rotates it back and refreshNativeAds swaps the
 * placeholders for fresh ads, while isAnimationStarted blocks back presses and repeated taps in
 * between.
 */
package com.dorlaren.activities

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.dorlaren.ad_mob_helpers.BannerListener.BannerLoadedListener
import com.dorlaren.ad_mob_helpers.LoadingScreen
import com.dorlaren.ad_mob_helpers.LoadingScreen.LoadingScreenListener
import com.dorlaren.adapters.AdapterWithNative
import com.dorlaren.adapters.AdapterWithNative.NativeAdItem
import com.dorlaren.adapters.AdapterWithNative.NativeAdSettings
import com.dorlaren.adapters.CategoryCardsAdapter
import com.dorlaren.adapters.CategoryCardsAdapter.CategoryCardsAdapterListener
import com.gtomato.android.ui.transformer.CoverFlowViewTransformer
import com.gtomato.android.ui.widget.CarouselView
import me.grantland.widget.AutofitTextView

class HomeActivity : MasterActivity(), CategoryCardsAdapterListener, LoadingScreenListener, BannerLoadedListener,
  NativeAdsManager.Listener
{
  // Null until initAdMob runs, and it stays null on the return-from-share path, so every use goes
  // through a safe call.
  private var loadingScreen: LoadingScreen? = null
  // Mixed list of category name strings and NativeAdItem placeholders, handed to
  // CategoryCardsAdapter in setCardList; setData and refreshNativeAds change it and then notify
  // the adapter.
  private var mData: ArrayList<Any> = ArrayList()
  // Indexes in mData that hold ad placeholders, rebuilt from scratch by each setData call.
  private var nativePositions = ArrayList<Int>()
  // Holds ad objects from either SDK, UnifiedNativeAd or Facebook NativeAd, which is why the
  // element type is Any; destroyNativeAds tells them apart by type.
  private val mNativeAds : MutableList<Any> = mutableListOf()
  // Assigned only in loadFbNativeAd, and onAdsLoaded reads it only as that manager's listener.
  private lateinit var mNativeAdsManager : NativeAdsManager
  private var numberOfAds = 0
  // True from a card tap, or a share return, until the reverse animation ends; while set, back
  // presses, further taps and the onResume ad refresh are ignored.
  private var isAnimationStarted = false
  // Tells the next onResume to play the rotate-back animation once; it is cleared there before the
  // animation starts.
  private var showReverseCardAnimation = false
  // Set once any native load attempt has finished, successfully or not, so later resumes and
  // reverse animations reload ads instead of leaving the list as it is.
  private var isRefreshNativeEnabled = false
  // Decides whether refreshNativeAds must first strip old placeholders from mData before loading
  // again.
  private var isNativeAdded = false
  private var isShareActivity = false

  override fun onCreate(savedInstanceState: Bundle?)
  {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.home_screen)

    initHomeScreen()

    // isShareActivity is set inside initHomeScreen, so that call must come first. When coming back
    // from sharing with the app animation on, the loading screen and banner are skipped here. The
    // end of the reverse animation sets the banner and loads native ads instead.
    if(!isShareActivity)
    {
      initAdMob()
    }
  }

  // The loading screen is drawn inside flLoadingScreenContainer. This activity implements
  // LoadingScreenListener, and its onLoadingScreenOrADRemoved callback starts native loading, so
  // natives wait for the loading screen. The banner goes into rlAdViewHolder through a listener
  // built with the Facebook banner id.
  private fun initAdMob()
  {
    loadingScreen = LoadingScreen(this,
                                  R.layout.loading_8,
                                  findViewById<FrameLayout>(R.id.flLoadingScreenContainer))
    loadingScreen?.startLoadingScreen()

    setBanner(getString(R.string.adMob_banner_home_activity),
              BannerListener(this).getBannerAdListener(findViewById<RelativeLayout>(R.id.rlAdViewHolder), getString(R.string.facebook_banner_home_activity)))
  }

  // Makes the content and privacy holder visible, applies the bold font, builds the carousel,
  // fixes the icon's aspect ratio and reads the share flag from the intent.
  private fun initHomeScreen()
  {
    val clMovableContent = findViewById<ConstraintLayout>(R.id.clMovableContent)
    clMovableContent.visibility = View.VISIBLE

    // The font path comes from a string resource; Typeface.createFromAsset throws if that asset is
    // missing, so a wrong name fails at startup.
    val ourFont = Typeface.createFromAsset(assets, resources.getString(R.string.nameOfAppFontBold))
    val tvUpperTextHomeScreen = findViewById<AutofitTextView>(R.id.tvUpperTextHomeScreen)
    tvUpperTextHomeScreen.typeface = ourFont

    setCardList()

    // The ratio is width:height, so the icon's height follows its constrained width at 117 to 148.
    val ivCardIconHomeScreen = findViewById<ImageView>(R.id.ivCardIconHomeScreen)
    (ivCardIconHomeScreen.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "117:148"

    val clPrivacyPolicyHolder = findViewById<ConstraintLayout>(R.id.clPrivacyPolicyHolder)
    clPrivacyPolicyHolder.visibility = View.VISIBLE

    findViewById<AutofitTextView>(R.id.tvPrivacyPolicy).setOnClickListener(object : View.OnClickListener
                                                                           {
                                                                             override fun onClick(v: View?)
                                                                             {
                                                                               val url = resources.getString(R.string.privacyPolicyUrl)

                                                                               // An empty privacy URL resource turns the link into
                                                                               // a no-op.
                                                                               if(url.isNotEmpty())
                                                                               {
                                                                                 openWebURL(url)
                                                                               }
                                                                             }
                                                                           })

    // Without the app animation there is no reverse animation to set up the ads, so the return
    // from sharing starts like any other.
    isShareActivity = intent.getBooleanExtra("isShareActivity", false) && resources.getBoolean(R.bool.isAppAnimationEnabled)

    // Setting these flags mimics a finished card animation: the next onResume plays the reverse
    // rotation, and the back button is ignored until it ends.
    if(isShareActivity)
    {
      showReverseCardAnimation = true
      isAnimationStarted = true
    }
  }

  // The work is posted so it runs after layout, when the carousel has a real size. Card holders
  // are 95% of its height and 70% of its width, so a 600x1000 carousel gives cards 420 wide and
  // 950 tall.
  private fun setCardList()
  {
    findViewById<CarouselView>(R.id.cvCardList).post(object   : Runnable
                                                     {
                                                       override fun run()
                                                       {
                                                         val categories = resources.getStringArray(R.array.cards)

                                                         // mData stays empty until this posted runnable runs,
                                                         // which is why refreshNativeAds returns early on an
                                                         // empty list.
                                                         mData.addAll(categories.toMutableList())

                                                         val height = (findViewById<CarouselView>(R.id.cvCardList).height * 0.95f).toInt()
                                                         val width = (findViewById<CarouselView>(R.id.cvCardList).width * 0.7f).toInt()

                                                         // The colour fields take resource ids, not resolved
                                                         // colour values; the padding is 15% of the native
                                                         // container.
                                                         val nativeAdSettings = NativeAdSettings()

                                                         nativeAdSettings.radiusEnabled = resources.getBoolean(R.bool.nativeCategoryCardsListCtaRadius)
                                                         nativeAdSettings.strokeEnabled = resources.getBoolean(R.bool.nativeCategoryCardsListCtaStroke)
                                                         nativeAdSettings.ctaBgdColor = R.color.nativeCategoryCardsListCtaBgdColor
                                                         nativeAdSettings.ctaTextColor = R.color.nativeCategoryCardsListCtaTextColor
                                                         nativeAdSettings.titleColor = R.color.nativeCategoryCardsListTitleColor
                                                         nativeAdSettings.ctaStrokeColor = R.color.nativeCategoryCardsListCtaStrokeColor
                                                         nativeAdSettings.bgdColor = R.color.nativeCategoryCardsListBgdColor
                                                         nativeAdSettings.nativeContainerPaddingPercent = 0.15f

                                                         val mAdapter = CategoryCardsAdapter(this@HomeActivity, mData, height, width, nativeAdSettings, true)

                                                         findViewById<CarouselView>(R.id.cvCardList).setAdapter(mAdapter)

                                                         setRecycleViewAnimation()
                                                       }
                                                     })
  }

  // Each item moves sideways by 55% of its width per unit of percent and shrinks by 0.3 per unit
  // around its centre. The centred card (percent 0) keeps scale 1, a neighbour at percent 1 gets
  // translationX 0.55w and scale 0.7, and one at percent 2 gets scale 0.4. The offset and factor
  // are set on every call, overriding the base transformer's values.
  private fun setRecycleViewAnimation()
  {
    findViewById<CarouselView>(R.id.cvCardList).setTransformer(object   : CoverFlowViewTransformer()
                                                               {
                                                                 override fun transform(view : View, percent : Float)
                                                                 {
                                                                   setOffsetXPercent(0.55f)
                                                                   mScaleYFactor = -0.3f

                                                                   val w : Int = view.measuredWidth
                                                                   val h : Int = view.measuredHeight

                                                                   view.pivotX = w / 2.0f
                                                                   view.pivotY = h / 2.0f

                                                                   view.translationX = w * percent * mOffsetXPercent
                                                                   val scale : Float = 1 + mScaleYFactor * Math.abs(percent)
                                                                   view.scaleY = scale
                                                                   view.scaleX = scale
                                                                 }
                                                               })
  }

  // Plays the reverse card animation when coming back and refreshes the native ads.
  override fun onResume()
  {
    // While the reverse animation runs, isAnimationStarted is still true, so the refresh below is
    // skipped and the animation's end handles it. Without the app animation, taps never set that
    // flag, so every resume after the first load attempt refreshes the ads.
    super.onResume()

    if(resources.getBoolean(R.bool.isAppAnimationEnabled))
    {
      if(showReverseCardAnimation)
      {
        showReverseCardAnimation = false
        reverseCardAnimation()
      }
    }

    if(isRefreshNativeEnabled && !isAnimationStarted)
    {
      refreshNativeAds()
    }
  }

  // The chosen category reaches CardsActivity as the "categoryName" extra.
  private fun startCardsActivity(categoryName : String)
  {
    val intent = Intent(this, CardsActivity::class.java)
    intent.putExtra("categoryName", categoryName)
    startActivity(intent)
  }

  override fun onCategoryCardClick(categoryCardName : String)
  {
    if(resources.getBoolean(R.bool.isAppAnimationEnabled))
    {
      onCardClickAnimation(categoryCardName)
    }
    else
    {
      startCardsActivity(categoryCardName)
    }
  }

  private fun openWebURL(inURL: String)
  {
    val browse = Intent(Intent.ACTION_VIEW, Uri.parse(inURL))
    startActivity(browse)
  }

  // While a rotation is pending, back does nothing; otherwise the loading screen timer is stopped
  // before the activity is left.
  override fun onBackPressed()
  {
    if(isAnimationStarted) return

    loadingScreen?.stopLoadingScreenTimer()
    super.onBackPressed()
  }

  // The loading screen is torn down whenever the activity leaves the foreground, including while
  // CardsActivity is open.
  override fun onStop()
  {
    loadingScreen?.removeLoadingScreen()
    super.onStop()
  }

  // Both flags are set before the animation starts, so a second tap during the rotation returns at
  // once and the next onResume rotates back. The pivot is the layout's top-left corner, 0 to 90
  // degrees. fillAfter keeps the content rotated out of view after the end, until
  // reverseCardAnimation undoes it.
  private fun onCardClickAnimation(categoryCardName : String)
  {
    if(isAnimationStarted) return

    isAnimationStarted = true
    showReverseCardAnimation = true

    val animationRotateOut = RotateAnimation(0f, 90f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)

    animationRotateOut.fillAfter = true
    animationRotateOut.isFillEnabled = true
    animationRotateOut.duration = resources.getInteger(R.integer.animationDurationStartActivity).toLong()

    animationRotateOut.setAnimationListener(object : Animation.AnimationListener
                                          {
                                            override fun onAnimationStart(animation: Animation?)
                                            {

                                            }
                                            override fun onAnimationRepeat(animation: Animation?) {}
                                            override fun onAnimationEnd(animation: Animation?)
                                            {
                                              // CardsActivity opens only after the rotation ends,
                                              // so the transition is seen in full.
                                              startCardsActivity(categoryCardName)
                                            }
                                          })

    val cardLayout = findViewById<ConstraintLayout>(R.id.clMovableContent)
    cardLayout.startAnimation(animationRotateOut)
  }

  // Rotates the content from 90 back to 0 degrees around the same top-left corner. At the end the
  // flag is cleared, and then either ads are refreshed once a load attempt has finished, or, on
  // the first return from sharing, the banner and natives are started. If neither holds, for
  // example while ads are still loading, nothing more happens.
  private fun reverseCardAnimation()
  {
    val animationRotateBack = RotateAnimation(90f, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f)
    animationRotateBack.setAnimationListener(object : Animation.AnimationListener
                                         {
                                           override fun onAnimationRepeat(animation: Animation?) {}
                                           override fun onAnimationStart(animation: Animation?) {}
                                           override fun onAnimationEnd(animation: Animation?)
                                           {
                                             isAnimationStarted = false

                                             if(isRefreshNativeEnabled)
                                             {
                                               refreshNativeAds()
                                             }
                                             else if(isShareActivity)
                                             {
                                               isShareActivity = false
                                               setBanner(getString(R.string.adMob_banner_home_activity),
                                                         BannerListener(this@HomeActivity).getBannerAdListener(findViewById<RelativeLayout>(R.id.rlAdViewHolder), getString(R.string.facebook_banner_home_activity)))

                                               loadNativeAd()
                                             }
                                           }
                                         })
    animationRotateBack.fillAfter = true
    animationRotateBack.isFillEnabled = true
    animationRotateBack.duration = resources.getInteger(R.integer.animationDurationReverseFinishActivity).toLong()

    findViewById<ConstraintLayout>(R.id.clMovableContent).startAnimation(animationRotateBack)
  }

  /***************************************************************************ADMOB NATIVE ADS***************************************************************************/
  lateinit var adLoader: AdLoader

  // Gives the adapter the ads and slot indexes, redraws everything, and scrolls forward by the
  // placeholders in front of the current card so that card stays centred. With slots at 1, 5 and 9
  // and current position 5, getNumberOfAdsBeforePos returns 2 and the carousel moves to 7, where
  // the sixth card now sits.
  fun setNative(mNativeAds : List<Any>)
  {
    numberOfAds = mNativeAds.size

    if(findViewById<CarouselView>(R.id.cvCardList).adapter != null)
    {
      (findViewById<CarouselView>(R.id.cvCardList).adapter as AdapterWithNative).setNativeAds(mNativeAds)
      (findViewById<CarouselView>(R.id.cvCardList).adapter as AdapterWithNative).setNativePositions(nativePositions)

      findViewById<CarouselView>(R.id.cvCardList).adapter!!.notifyDataSetChanged()
      findViewById<CarouselView>(R.id.cvCardList).scrollToPosition(findViewById<CarouselView>(R.id.cvCardList).currentAdapterPosition + getNumberOfAdsBeforePos(findViewById<CarouselView>(R.id.cvCardList).currentAdapterPosition))
    }
  }

  private fun setData()
  {
    // Both spacing values come from integer resources, so ad density is changed there, not in
    // code.
    val cardsBetweenAds = resources.getInteger(R.integer.adMob_native_home_activity_after_x)
    val startPos = resources.getInteger(R.integer.adMob_native_home_activity_start_at_x)
    // Cleared so the index list describes only this call's slots.
    nativePositions.clear()

    // Ad slots are spaced cardsBetweenAds + 1 apart, starting at startPos, and only slots inside
    // the current list are kept. With 10 cards, cardsBetweenAds 3 and startPos 1, this gives
    // 10 / 4 + 1 = 3 candidates at 1, 5 and 9, all kept.
    val numOfAds = mData.size / (cardsBetweenAds + 1) + 1

    for(i in 0 until numOfAds)
    {
      val x = i * (cardsBetweenAds + 1) + startPos

      if(x < mData.size)
      {
        nativePositions.add(x)
      }
    }

    // Inserting in ascending order shifts later items, so each slot index refers to the final list
    // and cardsBetweenAds cards sit between ads: [A, ad, B, C, D, ad, E, ...]. A slot that already
    // holds a NativeAdItem is skipped, so repeated calls do not stack ads. Indexes stay in range
    // because the list only grows.
    for(i in 0 until nativePositions.size)
    {
      if(mData[nativePositions[i]] !is NativeAdItem)
      {
        mData.add(nativePositions[i], NativeAdItem())
      }
    }

    // Positions are also pushed here, so the adapter has them even if setNative is not reached.
    if(findViewById<CarouselView>(R.id.cvCardList).adapter != null)
    {
      (findViewById<CarouselView>(R.id.cvCardList).adapter as AdapterWithNative).setNativePositions(nativePositions)
    }
  }

  // Asks AdMob for up to 5 ads in one request. The loader is kept in a field because the callbacks
  // read isLoading.
  private fun loadNativeAd()
  {
    adLoader = AdLoader.Builder(this, getString(R.string.adMob_native_category_cards_list))
      .forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
                          {
                            override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
                            {
                              // The callback fires once per ad. Placeholders are inserted only
                              // after the loader reports no pending requests, so the list is
                              // rebuilt once per batch.
                              mNativeAds.add(unifiedNativeAd)

                              if (!adLoader.isLoading)
                              {
                                isNativeAdded = true
                                isRefreshNativeEnabled = true

                                setData()
                                setNative(mNativeAds)
                              }
                            }
                          })
      .withAdListener(object : AdListener()
                      {
                        // After a failure, the ads gathered so far are pushed if loading has
                        // stopped. All held ads are then destroyed and the Facebook manager is
                        // tried next.
                        override fun onAdFailedToLoad(errorCode: Int)
                        {
                          super.onAdFailedToLoad(errorCode)
                          isRefreshNativeEnabled = true
                          isNativeAdded = false

                          if (!adLoader.isLoading)
                          {
                            setNative(mNativeAds)
                          }

                          destroyNativeAds()
                          loadFbNativeAd()
                        }
                      })
      .build()

    // The second argument is the largest number of ads to return for this request.
    adLoader.loadAds(AdRequest.Builder().build(), 5)
  }

  /***************************************************************************FACEBOOK NATIVE ADS***************************************************************************/

  private fun loadFbNativeAd()
  {
    // Requests up to 5 Facebook ads; this activity receives onAdsLoaded or onAdError.
    mNativeAdsManager = NativeAdsManager(this, getString(R.string.facebook_native_category_cards_list), 5)
    mNativeAdsManager.loadAds()
    mNativeAdsManager.setListener(this)
  }

  // Moves uniqueNativeAdCount ads out of the manager into mNativeAds, then uses the same placement
  // path as AdMob: setData, then setNative.
  override fun onAdsLoaded()
  {
    isNativeAdded = true
    isRefreshNativeEnabled = true

    val adCount = mNativeAdsManager.uniqueNativeAdCount

    for (i in 0 until adCount)
    {
      val ad = mNativeAdsManager.nextNativeAd()

      mNativeAds.add(ad)
    }

    setData()
    setNative(mNativeAds)
  }

  // Only the flags change, so the list keeps no placeholders and the next refresh starts again
  // from AdMob.
  override fun onAdError(error: AdError?) {
    isRefreshNativeEnabled = true
    isNativeAdded = false
  }

  // Each ad is destroyed through its own SDK type before the list is cleared. An empty list
  // returns early and leaves isNativeAdded as it was.
  private fun destroyNativeAds()
  {
    if (mNativeAds.isEmpty())
    {
      return
    }

    for (ad in mNativeAds)
    {
      if (ad is UnifiedNativeAd)
      {
        ad.destroy()
      }
      else if (ad is NativeAd)
      {
        ad.destroy()
      }
    }

    mNativeAds.clear()
    isNativeAdded = false
  }

  override fun onDestroy()
  {
    destroyNativeAds()
    loadingScreen?.destroyAd()

    super.onDestroy()
  }

  // If ads were placed, every placeholder is removed, walking backwards so that removals do not
  // shift indexes not yet visited. The carousel is then moved back by the placeholders that stood
  // before the current card. With slots at 1, 5 and 9 and current position 7, two lie before it,
  // so it scrolls to 5. New ads are requested in every case.
  private fun refreshNativeAds()
  {
    // mData is empty until the posted setCardList runnable has filled it.
    if(mData.size <= 0) return

    if(isNativeAdded)
    {
      val curPos = findViewById<CarouselView>(R.id.cvCardList).currentAdapterPosition
      var containsNative = false
      var countBeforeCur = 0

      for(i in mData.size - 1 downTo 0)
      {
        if (mData[i] is NativeAdItem)
        {
          if(i < curPos)
          {
            countBeforeCur++
          }

          containsNative = true
          mData.remove(mData[i])
        }
      }

      if(containsNative)
      {
        destroyNativeAds()
        findViewById<CarouselView>(R.id.cvCardList).scrollToPosition(curPos - countBeforeCur)
        findViewById<CarouselView>(R.id.cvCardList).adapter?.notifyDataSetChanged()
      }
    }

    loadNativeAd()
  }

  // Counts the native ad items placed before the given card position.
  private fun getNumberOfAdsBeforePos(pos : Int) : Int
  {
    // pos counts cards only. Each placeholder passed moves the matching mixed-list index one
    // further, so a placeholder at i counts only while i ≤ pos + counter. With slots at 1, 5 and 9
    // and pos 5: 1 counts, 5 counts, and 9 > 7 stops at 2.
    var counter = 0

    for(i in 0 until mData.size)
    {
      if(mData[i] is NativeAdItem)
      {
        if(i > pos + counter)
        {
          return counter
        }

        counter++
      }
    }

    return counter
  }

  // On the normal start path, natives load only when the nativeCategoryCardsList flag is on;
  // otherwise just the banner is shown.
  override fun onLoadingScreenOrADRemoved()
  {
    if(resources.getBoolean(R.bool.nativeCategoryCardsList))
    {
      loadNativeAd()
    }
  }

  // Card holders are resized after the next layout pass, using 65% of the carousel width instead
  // of the 70% set in setCardList; the height stays at 95%.
  override fun onBannerLoaded()
  {
    findViewById<CarouselView>(R.id.cvCardList).post(object : Runnable
                                                     {
                                                       override fun run()
                                                       {
                                                         val height = (findViewById<CarouselView>(R.id.cvCardList).height * 0.95f).toInt()
                                                         val width = (findViewById<CarouselView>(R.id.cvCardList).width * 0.65f).toInt()

                                                         (findViewById<CarouselView>(R.id.cvCardList).adapter as CategoryCardsAdapter).setHolderDimension(height, width)
                                                       }
                                                     })
  }
}
