/*
 * Shows a greeting card image from the app's assets, rebuilds its stickers from a JSON list of
 * transformations passed in the intent, and lets the user save the card to the gallery or share it
 * to a chosen app. Saving and sharing both run CreateGreetingCard in the background. Its
 * completion stores the file path and shows an interstitial, and only the interstitial's finish
 * callback hides the progress overlay and then opens the gallery or the share target.
 * sharePackageName is the shared state that picks between the two: empty means save, non-empty
 * means share. A side button panel slides in and out, and isAnimationStarted blocks clicks and
 * back presses until a timer of the same duration ends. With app animation enabled, the content
 * rotates in on start and out on leave, and ads are set up only after the entrance rotation.
 */
package com.dorlaren.activities

import android.Manifest
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.dorlaren.MasterActivity
import com.dorlaren.R
import com.dorlaren.ad_mob_helpers.BannerListener
import com.dorlaren.ad_mob_helpers.ShowInterstitialManager
import com.dorlaren.async.CreateGreetingCard
import com.dorlaren.custom_components.EmoticonView
import com.dorlaren.custom_components.TextViewSticker
import com.dorlaren.helpers.Constants
import com.dorlaren.helpers.HelperManager
import com.dorlaren.models.ViewTransformation
import com.dorlaren.popup_dialogs.ConfirmationPopup

import java.lang.ref.WeakReference

import kotlinx.android.synthetic.main.share_activity.*

class ShareActivity : MasterActivity(),
  View.OnClickListener,
  MasterActivity.IPermissionInterface,
  CreateGreetingCard.CreateGreetingCardListener,
  ShowInterstitialManager.ShowInterstitialManagerListener,
  BannerListener.BannerLoadedListener,
  ConfirmationPopup.ConfirmationPopupListener{
  
  // Taken from the intent extras when present, otherwise left empty; together they pick the asset
  // path cards/<categoryName>/empty/<imageName>.
  private var categoryName: String = ""
  private var imageName: String = ""
  // Assigned only in initAdMob.
  private lateinit var showInterstitialManager: ShowInterstitialManager
  // Holder size measured after layout in initAdMob. onBannerLoaded compares the current width
  // against lastHolderWidthSize to decide whether the stickers must be redrawn.
  private var lastHolderWidthSize = 0
  private var lastHolderHeightSize = 0
  
  // The home-exit dialog while it is showing. Its dismiss listener sets this back to null, and
  // onResume forwards resume to it.
  var confirmationPopup: ConfirmationPopup? = null
  // True while a panel slide or exit rotation runs. onClick and onBackPressed ignore input while
  // it is set.
  var isAnimationStarted: Boolean = false
  // Set when home is pressed with the panel open, so the popup appears once the panel has closed.
  // Also set when the exit is confirmed, so the exit rotation ends in homeClick rather than
  // finish.
  var isHomeClicked: Boolean = false
  
  // JSON array of ViewTransformation from the intent. It is parsed again each time stickers are
  // drawn or a card is built.
  private var listOfViewTransformationsJson: String = ""
  // Path that CreateGreetingCard reports on completion; onCreateCardImageCompleted opens or shares
  // it.
  private var lastFilePath: String = ""
  // Empty while the running card build is a gallery save. Otherwise it holds the target app's
  // package. It is cleared after each share and after a failed build.
  private var sharePackageName: String = ""
  // Becomes true after the first completed share, so later shares send the existing share file
  // without building it again.
  private var isShareCardAlreadySaved: Boolean = false
  
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.share_activity)
    // Keeps the keyboard hidden and stops the layout from resizing for it.
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING or WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    initShareActivity()
  
    // With animation enabled, initAdMob runs instead when the entrance rotation ends.
    if(!resources.getBoolean(R.bool.isAppAnimationEnabled)) {
      initAdMob()
    }
  }
  
  private fun initAdMob() {
    // post defers the read until after layout, when the holder's width and height are measured
    // rather than 0.
    clCardImageContentShareActivity.post {
      lastHolderWidthSize = clCardImageContentShareActivity.width
      lastHolderHeightSize = clCardImageContentShareActivity.height
    }
  
    val bannerListener = BannerListener(this)
    setBanner(
      getString(R.string.adMob_banner_share_activity),
      bannerListener.getBannerAdListener(
        rlAdViewHolder,
        getString(R.string.facebook_banner_share_activity)
      )
    )
  
    // Its finish callback, onActivityFinishShowInterstitial, is what completes every save or share
    // that goes through CreateGreetingCard.
    showInterstitialManager = ShowInterstitialManager(
      this,
      getString(R.string.adMob_share_interstitial_activity),
      resources.getInteger(R.integer.interstitialFrequencyShareActivity),
      getString(R.string.facebook_finish_interstitial_share_activity)
    )
  }
  
  // Wires every button to onClick, reads the intent extras, loads the blank card image, and then
  // draws the stickers or starts the entrance animation.
  private fun initShareActivity() {
    btnShareScreen.setOnClickListener(this)
    btnSaveShareScreen.setOnClickListener(this)
    btnFacebookShareScreen.setOnClickListener(this)
    btnInstagramShareScreen.setOnClickListener(this)
    btnMessengerShareScreen.setOnClickListener(this)
    btnViberShareScreen.setOnClickListener(this)
    btnWhatsAppShareScreen.setOnClickListener(this)
    btnOtherShareScreen.setOnClickListener(this)
    btnHomeShareScreen.setOnClickListener(this)
  
    val customFont = Typeface.createFromAsset(assets, resources.getString(R.string.nameOfAppFontBold))
    tvTitleShareScreen.setTypeface(customFont)
  
    // The overlay takes clicks itself, so taps made while a card is built don't reach the controls
    // beneath it. onClick has no branch for it, so those taps do nothing.
    clProgressBarContainerShareScreen.setOnClickListener(this)
    clProgressBarContainerShareScreen.visibility = View.GONE
    // The alpha is stored as a string resource, and toFloat throws if that resource is not
    // numeric.
    clProgressBarContainerShareScreen.alpha = getString(R.string.progressBarBackgroundAlpha).toFloat()
  
    intent.getStringExtra("categoryName")?.let { this.categoryName = it }
    intent.getStringExtra("imageName")?.let { this.imageName = it }
    intent.getStringExtra("listOfTransformations")?.let { this.listOfViewTransformationsJson = it }
  
    val imageFilePath = "file:///android_asset/cards/${categoryName}/empty/${imageName}"
  
    Glide.with(this)
      .asBitmap()
      .load(imageFilePath)
      .into(this.ivCardImageShareActivity)
  
    // Starts the right-hand panel off screen by its own width. This waits for layout so the width
    // is known.
    clButtonsHolderShareScreen.post {
      clButtonsHolderShareScreen.translationX = clButtonsHolderShareScreen.width.toFloat()
    }
  
    // Stickers are drawn only when the JSON is non-empty. The entrance animation is started from
    // showStickers after they are placed, or here when there are none, so the ads it sets up follow.
    if(listOfViewTransformationsJson.length > 0) {
      showStickers(true)
    } else if(resources.getBoolean(R.bool.isAppAnimationEnabled)) {
      startActivityAnimation()
    }
  }
  
  override fun onClick(v: View?) {
    // Every button is ignored while an animation runs or when
    // HelperManager.isCrazyTesterClickDetected() returns true.
    if(!this.isAnimationStarted && !HelperManager.isCrazyTesterClickDetected()) {
      if (v == btnShareScreen) {
        // A translationX of 0 means the panel is closed. The same button both opens and closes it.
        if (clMovableContent.translationX == 0f) {
          this.showShareButtons()
        } else {
          this.hideShareButtons()
        }
      } else if(v == btnSaveShareScreen) {
        // The request code must match the check in permissionAllowed.
        checkPermission(
          Manifest.permission.WRITE_EXTERNAL_STORAGE,
          Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION,
          getString(R.string.permission_write_external_storage),
          getString(R.string.permission_write_external_storage_denied),
          this
        )
      } else if(v == btnFacebookShareScreen) {
        // Each app button goes through checkPackageName, which starts a share only when that app
        // can take it.
        checkPackageName(Constants.FACEBOOK_PACKAGE_NAME)
      } else if(v == btnInstagramShareScreen) {
        checkPackageName(Constants.INSTAGRAM_PACKAGE_NAME)
      } else if(v == btnMessengerShareScreen) {
        checkPackageName(Constants.MESSENGER_PACKAGE_NAME)
      } else if(v == btnViberShareScreen) {
        checkPackageName(Constants.VIBER_PACKAGE_NAME)
      } else if(v == btnWhatsAppShareScreen) {
        checkPackageName(Constants.WHATSAPP_PACKAGE_NAME)
      } else if(v == btnOtherShareScreen) {
        checkPackageName(Constants.OTHER_PACKAGE_NAME)
      } else if(v == btnHomeShareScreen) {
        // With the panel closed, the confirmation shows at once. With it open, the panel closes
        // first, and setTimerAnimationStart shows the popup when the slide ends.
        if (clMovableContent.translationX == 0f) {
          val textConfirmationPopup = getString(R.string.txtTextGoHomeExitPopup)
          this.confirmationPopup = ConfirmationPopup(this, textConfirmationPopup)
          confirmationPopup?.show()
          confirmationPopup?.setOnDismissListener { confirmationPopup = null }
        } else {
          this.isHomeClicked = true
          this.hideShareButtons()
        }
      }
    }
  }
  
  // OTHER_PACKAGE_NAME skips the install check. For an app that is not installed, nothing is
  // shared and only sharePackageName is cleared.
  private fun checkPackageName(packageName: String) {
    if(packageName == Constants.OTHER_PACKAGE_NAME || HelperManager.checkIsAppInstalled(this, packageName)) {
      this.sharePackageName = packageName
      shareCard()
    } else {
      this.sharePackageName = ""
    }
  }
  
  // NEW_TASK together with CLEAR_TASK empties the back stack, so Home becomes the only activity.
  // The extra tells it where the user came from.
  private fun homeClick() {
    val homeIntent = Intent(this, HomeActivity::class.java)
    homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    homeIntent.putExtra("isShareActivity", true)
    startActivity(homeIntent)
    finish()
  }
  
  // Back presses during an animation are ignored. With the panel open, back only closes it.
  // Otherwise it locks input and leaves, through the exit rotation or straight away.
  override fun onBackPressed() {
    if(this.isAnimationStarted) {
      return
    }
  
    if(this.clMovableContent.translationX == 0f) {
      this.isAnimationStarted = true
      if(resources.getBoolean(R.bool.isAppAnimationEnabled)) {
        this.finishActivityAnimation()
      } else {
        finish()
      }
    } else {
      this.hideShareButtons()
    }
  }
  
  override fun onDestroy() {
    // The ads are set up only once the entrance rotation ends, which leaving may come before.
    if(this::showInterstitialManager.isInitialized) this.showInterstitialManager.destroyAd()
    super.onDestroy()
  }
  
  // Rebuilds every sticker on the card holder. Each stored offset is scaled from the container it
  // was made in to this holder's current size. The work is posted so the holder's width and height
  // are measured first.
  private fun showStickers(startActivityAnimation: Boolean = false) {
    clCardImageContentShareActivity.post {
      val listOfViewTransformations = Gson().fromJson(
        listOfViewTransformationsJson,
        Array<ViewTransformation>::class.java
      )
    
      // An entry with a non-empty emoticonName is an emoticon; any other entry is a text sticker.
      // An empty JSON gives null, and no stickers.
      listOfViewTransformations?.forEach { viewTransformation ->
        if(viewTransformation.emoticonName.length > 0) {
          //draw sticker
          val emoticonViewSize = (0.3f * clCardImageContentShareActivity.width).toInt()
          // Emoticons are square, with a side of 30% of the holder width; for example, a width of
          // 1000 gives 300 px.
          val emoticonView = EmoticonView(this)
        
          emoticonView.setViewDimension(emoticonViewSize, emoticonViewSize)
          emoticonView.setBackground(viewTransformation.emoticonName)
          // Offsets keep their proportion of the container: translationX 150 in a containerWidth
          // of 500, on a holder 1000 wide, becomes 300.
          emoticonView.translationX = clCardImageContentShareActivity.width * (viewTransformation.translationX / viewTransformation.containerWidth)
          emoticonView.translationY = clCardImageContentShareActivity.height * (viewTransformation.translationY / viewTransformation.containerHeight)
          emoticonView.scaleX = viewTransformation.scaleX
          emoticonView.scaleY = viewTransformation.scaleY
          emoticonView.rotation = viewTransformation.rotation
          clCardImageContentShareActivity.addView(emoticonView)
        } else {
          //draw text
          val customFont = Typeface.createFromAsset(assets, "fonts/" + viewTransformation.textSticker.font)
          // Constraining all four sides to the holder centres the text, and the translation below
          // then moves it from that centre.
          val textViewConstraint = ConstraintLayout.LayoutParams(
            ConstraintSet.WRAP_CONTENT, ConstraintSet.WRAP_CONTENT
          )
          textViewConstraint.topToTop = clCardImageContentShareActivity.id
          textViewConstraint.bottomToBottom = clCardImageContentShareActivity.id
          textViewConstraint.leftToLeft = clCardImageContentShareActivity.id
          textViewConstraint.rightToRight = clCardImageContentShareActivity.id
        
          // The second argument is 5% of the holder width, so 50 for a holder 1000 wide.
          val textSticker = TextViewSticker(this, 0.05f * clCardImageContentShareActivity.width)
          textSticker.setLayoutParams(textViewConstraint)
          textSticker.setMessageMaxLimitOfLines(getString(R.string.txtMaxLimitOfText))
          textSticker.setText(viewTransformation.textSticker.text)
          textSticker.setTextFont(customFont)
          textSticker.setTextColor(viewTransformation.textSticker.color)
          textSticker.setTextScale(viewTransformation.textSticker.scale)
          textSticker.setTextAlign(viewTransformation.textSticker.alignment)
          textSticker.disableEditTextHelper()
  
          textSticker.translationX = clCardImageContentShareActivity.width * (viewTransformation.translationX / viewTransformation.containerWidth)
          textSticker.translationY = clCardImageContentShareActivity.height * (viewTransformation.translationY / viewTransformation.containerHeight)
          textSticker.scaleX = viewTransformation.scaleX
          textSticker.scaleY = viewTransformation.scaleY
          textSticker.rotation = viewTransformation.rotation
          clCardImageContentShareActivity.addView(textSticker)
        }
      }
  
      // The entrance rotation starts only after the stickers are placed. onBannerLoaded calls this
      // with the default false, so a redraw does not replay it.
      if(startActivityAnimation) {
        if(resources.getBoolean(R.bool.isAppAnimationEnabled)) {
          startActivityAnimation()
        }
      }
    }
  }
  
  /**
   * on Save Card asynchronous task.
   */
  private fun saveCardToGallery() {
    // A null target file or a missing parent directory means nothing happens. Otherwise the card
    // is built from the same asset and transformations that are shown on screen.
    val greetingCardFile = HelperManager.getGreetingCardFile()
    if(greetingCardFile != null) {
      val filename = greetingCardFile.nameWithoutExtension
      greetingCardFile.parent?.let { directory ->
        val categoryDirectoryName = "cards/${this.categoryName}/empty"
        val filePath = "file:///android_asset/${categoryDirectoryName}/${imageName}"
      
        val listOfViewTransformations = Gson().fromJson(
          listOfViewTransformationsJson,
          Array<ViewTransformation>::class.java
        )?.toMutableList() ?: mutableListOf()
      
        val saveCardTask = CreateGreetingCard(
          WeakReference(this),
          filePath,
          listOfViewTransformations,
          directory,
          filename
        )
        // Progress and result arrive through the CreateGreetingCard listener methods implemented
        // below.
        saveCardTask.execute()
      }
    }
  }
  
  /**
   * On share Card asynchronous task.
   */
  private fun shareCard() {
    // A null share file or a missing parent directory means nothing happens.
    val greetingCardShareFile = HelperManager.getGreetingCardShareFile(this)
    if(greetingCardShareFile != null) {
      val filename = greetingCardShareFile.nameWithoutExtension
      greetingCardShareFile.parent?.let { directory ->
        val categoryDirectoryName = "cards/${this.categoryName}/empty"
  
        // After the first completed share, later shares send the existing file directly, with no
        // build, overlay or interstitial.
        if(this.isShareCardAlreadySaved) {
          HelperManager.shareGreetingCardOn(
            this,
            greetingCardShareFile.path,
            sharePackageName
          )
          sharePackageName = ""
          isShareCardAlreadySaved = true
        } else {
          val filePath = "file:///android_asset/${categoryDirectoryName}/${imageName}"
        
          val listOfViewTransformations = Gson().fromJson(
            listOfViewTransformationsJson,
            Array<ViewTransformation>::class.java
          )?.toMutableList() ?: mutableListOf()
        
          val shareCardTask = CreateGreetingCard(
            WeakReference(this),
            filePath,
            listOfViewTransformations,
            directory,
            filename
          )
          shareCardTask.execute()
        }
      }
    }
  }
 
  override fun permissionAllowed(permission: String, permissionCode: Int) {
    // The save runs only for this request code and only when the permission is confirmed as
    // granted right now.
    if(permissionCode == Constants.REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      saveCardToGallery()
    }
  }
  
  // Denials leave the screen unchanged.
  override fun permissionDenied(permission: String, permissionCode: Int) { }
  override fun onNeverAskAgainPermissionShowed(permission: String, permissionCode: Int) { }
  
  /**
   * on create card image async listener.
   */
  override fun onSaveImageAsyncStarted() {
    // Shows the overlay for the whole build; it stays until the interstitial has finished.
    this.clProgressBarContainerShareScreen.visibility = View.VISIBLE
    this.progressStickerShareScreen.show()
  }
  // The overlay stays up here. onCreateCardImageCompleted clears it only after the interstitial
  // reports that it has finished.
  override fun onSaveImageAsyncCompleted(filePath: String) {
    this.lastFilePath = filePath
    this.showInterstitialManager.showInterstitialAd()
  }
  // The card could not be drawn or saved: the progress overlay goes and nothing is saved or shared.
  override fun onSaveImageAsyncFailed() {
    this.clProgressBarContainerShareScreen.visibility = View.GONE
    this.progressStickerShareScreen.hide()
    sharePackageName = ""
  }
  // With an empty sharePackageName the card was a save, so it shows a toast and opens the image in
  // the gallery. Otherwise it shares the file to the stored package and marks the share file as
  // saved.
  private fun onCreateCardImageCompleted(){
    this.clProgressBarContainerShareScreen.visibility = View.GONE
    this.progressStickerShareScreen.hide()
    if(this.sharePackageName.length == 0) {
      // The gallery opens 250 ms later, on the looper of the calling thread, after the overlay has
      // been hidden.
      Handler().postDelayed({
        HelperManager.showImageInGallery(this, lastFilePath)
      }, 250)
      Toast.makeText(this, getString(R.string.txtGreetingCardSavedSuccessfully), Toast.LENGTH_SHORT).show()
    } else {
      HelperManager.shareGreetingCardOn(this, lastFilePath, sharePackageName)
      sharePackageName = ""
      isShareCardAlreadySaved = true
    }
  }
  override fun onActivityFinishShowInterstitial() {
    onCreateCardImageCompleted()
  }
  // Loading the banner can change the holder's size. When the width differs from the last one
  // measured, all views are removed from the holder and the stickers are drawn again at the new
  // scale.
  override fun onBannerLoaded() {
    clCardImageContentShareActivity.post {
      if(lastHolderWidthSize != clCardImageContentShareActivity.width) {
        clCardImageContentShareActivity.removeAllViews()
        showStickers()
        lastHolderWidthSize = clCardImageContentShareActivity.width
      }
    }
  }
  
  /**
   * Show all buttons on share screen.
   */
  private fun showShareButtons() {
    // Slides the content left by 40% of its width, while the panel slides in from off screen to 0.
    // For example, a width of 1000 moves the content to -400.
    val buttonAnimator = ObjectAnimator.ofFloat(
      clMovableContent,
      "translationX",
      clMovableContent.translationX,
      -clMovableContent.width * 0.4f
    )
    buttonAnimator.setDuration(resources.getInteger(R.integer.animationDurationShareScreenButtons).toLong())
    buttonAnimator.start()
  
    val rightButtonsAnimator = ObjectAnimator.ofFloat(
      clButtonsHolderShareScreen,
      "translationX",
      clButtonsHolderShareScreen.translationX,
      0f
    )
    rightButtonsAnimator.setDuration(resources.getInteger(R.integer.animationDurationShareScreenButtons).toLong())
    rightButtonsAnimator.start()
    // Locks input for the same duration as the slide.
    setTimerAnimationStart(resources.getInteger(R.integer.animationDurationShareScreenButtons).toLong())
  }
  
  // Only onFinish does anything here, so the 1000 ms tick interval has no effect. When the slide
  // ends, onFinish unlocks input and shows the pending home confirmation, if home was pressed with
  // the panel open.
  private fun setTimerAnimationStart(animationDuration: Long) {
    this.isAnimationStarted = true
    object : CountDownTimer(animationDuration, 1000) {
      override fun onTick(millisUntilFinished: Long) { }
      override fun onFinish() {
        this@ShareActivity.isAnimationStarted = false
        if(this@ShareActivity.isHomeClicked) {
          this@ShareActivity.isHomeClicked = false
          val textConfirmationPopup = getString(R.string.txtTextGoHomeExitPopup)
          this@ShareActivity.confirmationPopup = ConfirmationPopup(this@ShareActivity, textConfirmationPopup)
          
          this@ShareActivity.confirmationPopup?.show()
          this@ShareActivity.confirmationPopup?.setOnDismissListener { this@ShareActivity.confirmationPopup = null }
        }
      }
    }.start()
  }
  
  // Reverses showShareButtons: the content returns to 0 and the panel moves back off screen by its
  // own width.
  private fun hideShareButtons() {
    val buttonAnimator = ObjectAnimator.ofFloat(
      clMovableContent,
      "translationX",
      clMovableContent.translationX,
      0f
    )
    buttonAnimator.setDuration(resources.getInteger(R.integer.animationDurationShareScreenButtons).toLong())
    buttonAnimator.start()
  
    val rightButtonsAnimator = ObjectAnimator.ofFloat(
      clButtonsHolderShareScreen,
      "translationX",
      clButtonsHolderShareScreen.translationX,
      clButtonsHolderShareScreen.width.toFloat()
    )
    rightButtonsAnimator.setDuration(resources.getInteger(R.integer.animationDurationShareScreenButtons).toLong())
    rightButtonsAnimator.start()
    setTimerAnimationStart(resources.getInteger(R.integer.animationDurationShareScreenButtons).toLong())
  }
  
  // Flags home so that the exit rotation ends in homeClick, and locks input so the exit cannot be
  // started twice.
  override fun onConfirmationPopupClickYes() {
    this.isHomeClicked = true
    this.isAnimationStarted = true
    if(resources.getBoolean(R.bool.isAppAnimationEnabled)) {
      this.finishActivityAnimation()
    } else {
      this.homeClick()
    }
  }
  
  /**
   * Start share activity animation.
   */
  private fun startActivityAnimation() {
    // The content stays hidden until the rotation actually begins, so it is not drawn in its
    // resting place first.
    clMovableContent.visibility = View.GONE
    
    // rotate from -90 to 0 degrees around the top left corner
    val animation = RotateAnimation(
      -90f,0f,
      Animation.RELATIVE_TO_SELF,0f,
      Animation.RELATIVE_TO_SELF,0f
    )
    
    //Setup animation properties
    animation.duration = resources.getInteger(R.integer.animationDurationOnStartActivity).toLong()
  
    // Ads are set up only once the rotation has finished.
    animation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationRepeat(animation: Animation?) { }
      override fun onAnimationStart(animation: Animation?) {
        clMovableContent.visibility = View.VISIBLE
      }
      override fun onAnimationEnd(animation: Animation?) {
        this@ShareActivity.initAdMob()
      }
    })
    clMovableContent.startAnimation(animation)
  }
  
  /**
   * Finish activity animation.
   */
  private fun finishActivityAnimation() {
    // rotate from 0 to -90 degrees around the top left corner
    val animation = RotateAnimation(
      0f,-90f,
      Animation.RELATIVE_TO_SELF,0f,
      Animation.RELATIVE_TO_SELF,0f
    )
    
    // Keeps the content at -90 degrees after the animation, so it does not snap back before the
    // activity closes.
    animation.fillAfter = true
    animation.isFillEnabled = true
    animation.duration = resources.getInteger(R.integer.animationDurationFinishActivity).toLong()
    animation.setAnimationListener(object : Animation.AnimationListener {
      // Confirmed home navigation goes to homeClick, while a back press just finishes.
      override fun onAnimationEnd(animation: Animation?) {
        if(this@ShareActivity.isHomeClicked) {
          this@ShareActivity.homeClick()
        } else {
          finish()
        }
      }
      
      override fun onAnimationRepeat(animation: Animation?) { }
      override fun onAnimationStart(animation: Animation?) { }
      
    })
    clMovableContent.startAnimation(animation)
  }
  
  // A popup that is still showing is told the activity has resumed.
  override fun onResume() {
    super.onResume()
    this.confirmationPopup?.let {
      if(it.isShowing) {
        it.onDialogResume()
      }
    }
  }
}
