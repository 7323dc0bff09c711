/*
 * Robolectric tests drive ShareActivity through rendering its stickers, sliding its button panel,
 * saving the card to a folder under the public Pictures directory, sharing it to other apps and
 * leaving for HomeActivity. Most tests open the screen through start, which resets process-wide
 * statics and lets the opening animation end, and press buttons through tap so the app's click
 * debounce never drops a press. Work done off the main thread is waited on with await, with png
 * and awaitSavedToast as its conditions: a file counts only once it is fully written, and a save
 * counts only once its toast is shown. galleryPng expects exactly one saved card, so each test may
 * leave at most one there.
 */
package com.dorlaren

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.RotateAnimation
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.core.view.children
import com.dorlaren.activities.HomeActivity
import com.dorlaren.activities.ShareActivity
import com.dorlaren.custom_components.EmoticonView
import com.dorlaren.custom_components.TextViewSticker
import com.dorlaren.helpers.Constants
import com.dorlaren.models.TextSticker
import com.dorlaren.models.ViewTransformation
import com.dorlaren.popup_dialogs.ConfirmationPopup
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Jobs 16 to 19 (and the Share side of 15) on ShareActivity, started with the extras CreateCardActivity gives. */
@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * The Robolectric application, used as the Context for intents, permission grants and the
     * package manager.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val write = Manifest.permission.WRITE_EXTERNAL_STORAGE

    // An emoticon at (100, 200) and a text sticker at (-50, 40), placed in a 500 x 800 editor.
    private fun shareIntent() = Intent(app, ShareActivity::class.java)
        .putExtra("categoryName", "love").putExtra("imageName", "1.png")
        .putExtra("listOfTransformations", Gson().toJson(listOf(
            ViewTransformation(500, 800, translationX = 100f, translationY = 200f, scaleX = 1f, scaleY = 1f,
                emoticonName = "file:///android_asset/emoticons/1.png"),
            ViewTransformation(500, 800, translationX = -50f, translationY = 40f, scaleX = 1f, scaleY = 1f, rotation = 10f,
                textSticker = TextSticker("Hi", "Arvo-Bold.ttf", Gravity.CENTER, Color.BLUE, 1f, 100)))))

    /**
     * Throws a NullPointerException if the id is missing, so a layout change fails the test here
     * and not at a later assertion.
     */
    private fun Activity.v(id: Int): View = findViewById<View>(id)!!

    /** The PNG decoded once it is fully written (it ends with its IEND chunk); else null. */
    private fun png(file: File?): Bitmap? {
        val end = "IEND".toByteArray() + byteArrayOf(0xAE.toByte(), 0x42, 0x60, 0x82.toByte())
        // A file that is still being written fails the 8-byte tail check, so png gives null and
        // await keeps polling instead of decoding a cut-off image. The size check keeps
        // copyOfRange in bounds.
        val bytes = file?.takeIf { it.exists() }?.readBytes()?.takeIf { it.size > 8 && it.copyOfRange(it.size - 8, it.size).contentEquals(end) }
        return bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    }

    /**
     * file is called again after the poll succeeds, so it must give the same file each time; the
     * !! cannot fail once png has decoded it.
     */
    private fun awaitPng(file: () -> File?): Pair<File, Bitmap> = await { png(file()) }.let { file()!! to it }

    /**
     * A toast with any other text, or no toast at all, gives null, so polling goes on until the
     * saved message appears or await times out.
     */
    private fun awaitSavedToast(a: Activity) =
        await { ShadowToast.getTextOfLatestToast()?.takeIf { it == a.getString(R.string.txtGreetingCardSavedSuccessfully) } }

    /**
     * Gives null when the folder is absent (listFiles is null), when no file matches, or when more
     * than one does.
     */
    private fun galleryPng() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        Constants.GALLERY_FOLDER_NAME).listFiles()?.singleOrNull { it.name.matches(Regex("IMG_\\d{8}_\\d{6}\\.png")) }

    @Test
    fun stickersAreShownRescaledToTheHolder() {
        // The holder is read after start has run the layout, so its width and height are final.
        val holder = start<ShareActivity>(shareIntent()).v(R.id.clCardImageContentShareActivity) as ViewGroup
        val emoticon = holder.children.filterIsInstance<EmoticonView>().single()
        val text = holder.children.filterIsInstance<TextViewSticker>().single()
        // Without a laid-out holder every expected value below would be 0 and the checks would
        // pass even if nothing were rescaled.
        assertTrue(holder.width > 0)
        // Positions scale by holder size divided by editor size: 100 of 500 gives 0.2 of the
        // width, 200 of 800 gives 0.25 of the height, -50 of 500 gives -0.1 and 40 of 800 gives
        // 0.05.
        assertEquals(holder.width * 0.2f, emoticon.translationX, 0.01f)
        assertEquals(holder.height * 0.25f, emoticon.translationY, 0.01f)
        assertEquals(holder.width * -0.1f, text.translationX, 0.01f)
        assertEquals(holder.height * 0.05f, text.translationY, 0.01f)
        // Rotation is an angle and is kept as it is; only positions are rescaled.
        assertEquals(10f, text.rotation)
        assertEquals(holder.width * 0.05f, ((text.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).textSize, 0.01f)
    }

    @Test
    fun shareButtonSlidesThePanelInAndOut() {
        val a = start<ShareActivity>(shareIntent())
        val content = a.v(R.id.clMovableContent)
        val panel = a.v(R.id.clButtonsHolderShareScreen)
        assertTrue(panel.width > 0)
        // The hidden panel sits shifted right by its own width, out of view.
        assertEquals(panel.width.toFloat(), panel.translationX)
        // The 400 ms idle lets the slide animation finish before the positions are read.
        tap(a.v(R.id.btnShareScreen)); idle(400)
        // The content moves left by 40% of its width; with a width of 1000 that is -400.
        assertEquals(-content.width * 0.4f, content.translationX, 0.01f)
        assertEquals(0f, panel.translationX)
        tap(a.v(R.id.btnShareScreen)); idle(400)
        assertEquals(0f, content.translationX)
        assertEquals(panel.width.toFloat(), panel.translationX)
    }

    @Test
    fun saveWritesTheCardPngToTheGalleryWithToastAndMediaScan() {
        // The permission is granted before the tap, so no request may be made (checked next).
        shadowOf(app).grantPermissions(write)
        val a = start<ShareActivity>(shareIntent())
        tap(a.v(R.id.btnSaveShareScreen))
        assertNull(shadowOf(a).lastRequestedPermission)
        // Reported saved only once the PNG is whole.
        awaitSavedToast(a)
        val file = galleryPng()!!
        val card = png(file)!!
        // The card is rendered at screen width with a 680:1126 aspect; with a width of 1080, 1080
        // * 1126 / 680 = 1788 after integer division.
        val w = app.resources.displayMetrics.widthPixels
        assertEquals(w, card.width)
        assertEquals(w * 1126 / 680, card.height)
        // The media-scan broadcast may come after the toast, so it is polled for as well.
        val scan = await { shadowOf(app).broadcastIntents.firstOrNull { it.action == Intent.ACTION_MEDIA_SCANNER_SCAN_FILE } }
        assertEquals(Uri.fromFile(file), scan.data)
    }

    @Test
    fun savePermissionBranches() {
        // No grant is made here, so the permission check fails and the tap leads to a request.
        val a = start<ShareActivity>(shareIntent())
        val save = a.v(R.id.btnSaveShareScreen)
        // Not granted, no rationale: asked under code 102, nothing saved yet.
        tap(save)
        assertEquals(write, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        assertEquals(102, shadowOf(a).lastRequestedPermission.requestCode)
        // The progress overlay stays hidden because nothing is rendered before the permission is
        // granted.
        assertEquals(View.GONE, a.v(R.id.clProgressBarContainerShareScreen).visibility)
        // Denied with no rationale: the never-ask-again dialog leads to the app's settings.
        a.onRequestPermissionsResult(102, arrayOf(write), intArrayOf(PackageManager.PERMISSION_DENIED)); idle()
        val never = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.permission_denied), shadowOf(never).title)
        assertEquals(a.getString(R.string.permission_write_external_storage_denied), shadowOf(never).message)
        never.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        val settings = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", a.packageName, null), settings.data)
        // Rationale: the explanation dialog comes first; its Yes asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(write, true)
        // The last request is kept so the identity checks below can show whether a new request was
        // made.
        val asked = shadowOf(a).lastRequestedPermission
        tap(save)
        val explain = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.permission_write_external_storage), shadowOf(explain).message)
        // The same object means the tap only showed the explanation and asked nothing.
        assertSame(asked, shadowOf(a).lastRequestedPermission)
        explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertNotSame(asked, shadowOf(a).lastRequestedPermission)
        // Granted in the result: the card is saved.
        shadowOf(app).grantPermissions(write)
        a.onRequestPermissionsResult(102, arrayOf(write), intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitPng(::galleryPng)
        awaitSavedToast(a)
    }

    @Test
    fun eachNotInstalledAppGivesItsToastAndNothingIsRendered() {
        val a = start<ShareActivity>(shareIntent())
        // Nothing is installed in Robolectric's package manager, so each button's install check
        // fails.
        mapOf(R.id.btnFacebookShareScreen to R.string.facebook_not_installed,
            R.id.btnInstagramShareScreen to R.string.instagram_not_installed,
            R.id.btnMessengerShareScreen to R.string.messenger_not_installed,
            R.id.btnViberShareScreen to R.string.viber_not_installed,
            R.id.btnWhatsAppShareScreen to R.string.whatsapp_not_installed).forEach { (button, text) ->
            tap(a.v(button))
            assertEquals(a.getString(text), ShadowToast.getTextOfLatestToast())
        }
        // One toast per tap, five in all, with no extra toast from any other path.
        assertEquals(5, ShadowToast.shownToastCount())
        // Any delayed rendering is given two seconds, so the checks below would catch a late
        // render.
        idle(2000)
        assertEquals(View.GONE, a.v(R.id.clProgressBarContainerShareScreen).visibility)
        assertFalse(File(app.cacheDir, "share_image/IMG_CARD.png").exists())
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun shareToAnInstalledAppThenOtherReusesTheFile() {
        // Registering the package makes the WhatsApp install check pass.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.whatsapp"
            applicationInfo = ApplicationInfo().apply { packageName = "com.whatsapp"; enabled = true }
        })
        val a = start<ShareActivity>(shareIntent())
        tap(a.v(R.id.btnWhatsAppShareScreen))
        // Shared only once the PNG is whole.
        val send = await { shadowOf(a).nextStartedActivity }
        val file = File(app.cacheDir, "share_image/IMG_CARD.png")
        assertEquals(app.resources.displayMetrics.widthPixels, png(file)!!.width)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.whatsapp", send.`package`)
        assertEquals("image/*", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The authority is read from the manifest's provider entry, so the expected content URI is
        // built exactly as the app builds it.
        val authority = app.packageManager.getProviderInfo(ComponentName(app, FileProvider::class.java), 0).authority
        assertEquals("content", uri.scheme)
        assertEquals(FileProvider.getUriForFile(app, authority, file), uri)
        // Other: a chooser at once, no install check, no second render.
        val modified = file.lastModified()
        tap(a.v(R.id.btnOtherShareScreen))
        assertEquals(View.GONE, a.v(R.id.clProgressBarContainerShareScreen).visibility)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // No package is set, so the chooser may offer any app.
        assertNull(inner.`package`)
        assertEquals(uri, inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertEquals(modified, file.lastModified())
    }

    @Test
    fun aCardWithoutStickerDataIsShownSavedAndShared() {
        shadowOf(app).grantPermissions(write)
        // The intent has no listOfTransformations extra.
        val a = start<ShareActivity>(Intent(app, ShareActivity::class.java)
            .putExtra("categoryName", "love").putExtra("imageName", "1.png"))
        // A banner that narrows the holder rebuilds the stickers: there are none.
        val holder = a.v(R.id.clCardImageContentShareActivity)
        // Halving the width forces a new layout that changes the holder size before the banner
        // callback runs.
        holder.layoutParams.width = holder.width / 2
        holder.requestLayout(); idle()
        // onBannerLoaded is called directly; it rebuilds stickers for the new size, and with no
        // data there is nothing to build.
        a.onBannerLoaded(); idle()
        assertEquals(0, (holder as ViewGroup).children.count { it is EmoticonView || it is TextViewSticker })
        tap(a.v(R.id.btnSaveShareScreen))
        awaitSavedToast(a)
        assertNotNull(png(galleryPng()))
        tap(a.v(R.id.btnOtherShareScreen))
        // Nothing has been shared yet in this test, so Other first renders the card and the
        // chooser is awaited.
        assertEquals(Intent.ACTION_CHOOSER, await { shadowOf(a).nextStartedActivity }.action)
    }

    @Test
    fun leavingBeforeTheOpeningRotationEndsClosesTheScreen() {
        // Resumed, not yet drawn: the rotation waits for frames.
        val c = Robolectric.buildActivity(ShareActivity::class.java, shareIntent()).create().start().resume()
        c.pause().stop().destroy()
        // Destroying mid-rotation must complete without an exception.
        assertTrue(c.get().isDestroyed)
    }

    @Test
    fun aCardWhoseBackgroundFailsIsNotReportedSavedAndAFailedStickerIsLeftOut() {
        shadowOf(app).grantPermissions(write)
        // The background image name points to an asset that cannot be loaded.
        val broken = start<ShareActivity>(shareIntent().putExtra("imageName", "missing.png"))
        val progress = broken.v(R.id.clProgressBarContainerShareScreen)
        tap(broken.v(R.id.btnSaveShareScreen))
        // The overlay is shown right after the tap, which proves a save was attempted.
        assertEquals(View.VISIBLE, progress.visibility)
        await { progress.visibility.takeIf { it == View.GONE } }
        // A little extra time lets any late toast appear before the check that none did.
        idle(500)
        assertNull(ShadowToast.getTextOfLatestToast())
        // Nothing is written, which also leaves the folder empty for the second save's galleryPng
        // lookup.
        assertNull(galleryPng())
        // A sticker whose image fails is left out; the stickers after it and the save go on.
        val a = start<ShareActivity>(Intent(shareIntent()).putExtra("listOfTransformations", Gson().toJson(listOf(
            ViewTransformation(500, 800, scaleX = 1f, scaleY = 1f, emoticonName = "file:///android_asset/emoticons/missing.png"),
            ViewTransformation(500, 800, scaleX = 1f, scaleY = 1f,
                textSticker = TextSticker("Hi", "Arvo-Bold.ttf", Gravity.CENTER, Color.BLUE, 1f, 100))))))
        // The first sticker's image fails to load and the text sticker after it still loads.
        tap(a.v(R.id.btnSaveShareScreen))
        awaitSavedToast(a)
        assertNotNull(png(galleryPng()))
    }

    @Test
    fun goHomeConfirmsThenHomeReversesAndSetsItsBanner() {
        val a = start<ShareActivity>(shareIntent())
        tap(a.v(R.id.btnHomeShareScreen))
        val popup = ShadowDialog.getLatestDialog() as ConfirmationPopup
        assertTrue(popup.isShowing)
        idle(500)
        tap(popup.findViewById<View>(R.id.tvYesConfirmationPopup)!!)
        // HomeActivity is started by the end of the exit rotation.
        assertTrue(a.v(R.id.clMovableContent).animation.let { it is RotateAnimation && it.hasEnded() })
        val home = shadowOf(a).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        // Only these two flags are masked out, so any other flags on the intent do not affect the
        // check.
        val flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        assertEquals(flags, home.flags and flags)
        assertTrue(home.getBooleanExtra("isShareActivity", false))
        assertTrue(a.isFinishing)

        // Resumed but not yet drawn: the reverse rotation is set and waits for frames, no banner, no loading screen.
        val c = Robolectric.buildActivity(HomeActivity::class.java, home).create().start().resume()
        val h = c.get()
        val banner = h.v(R.id.rlAdViewHolder) as ViewGroup
        val loading = h.v(R.id.flLoadingScreenContainer) as ViewGroup
        assertTrue(h.v(R.id.clMovableContent).animation is RotateAnimation)
        assertEquals(0, banner.childCount)
        // Once frames run, the banner gets its one view and no loading screen is added.
        c.visible(); idle(1000)
        assertEquals(1, banner.childCount)
        assertEquals(0, loading.childCount)
    }
}
