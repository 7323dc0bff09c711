/*
 * Groups stateless UI, file and sharing helpers in a companion object, so callers use them without
 * an instance; the one shared state is the last accepted click time used for double-tap filtering.
 * Popup helpers scale a content view around its centre and fade a dim background, with timings and
 * alpha parsed from string resources, and the dismiss path closes the dialog only once the shrink
 * ends. File helpers build PNG paths in a public Pictures subfolder or in the cache, and saveImage
 * writes a bitmap there. A cached card file is then shared through a FileProvider URI, and a
 * missing target app is reported with a toast.
 */
package com.dorlaren.helpers

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.SystemClock
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewPropertyAnimator
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.Toast

import androidx.core.content.FileProvider

import com.dorlaren.R

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class HelperManager {

    companion object {
        /**
         * Elapsed-realtime milliseconds of the last click that was let through; shared by every
         * caller in the process.
         */
        private var mLastClickTime: Long = 0

        fun isCrazyTesterClickDetected(): Boolean {
            // Example: last accepted click at 10000 ms and a tap at 10300 gives 300 < 500, so it
            // is rejected and the stored time stays 10000; a tap at 10600 gives 600, passes and
            // stores 10600.
            val isClickTooSoon = SystemClock.elapsedRealtime() - mLastClickTime < 500
            // A rejected tap does not refresh the timestamp, so the 500 ms window is always
            // measured from the last accepted click.
            if (isClickTooSoon) {
                return true
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            return false
        }

        fun getDrawableIdentifier(context: Context, drawableName: String): Int {
            // Resolves a drawable resource by name at runtime; the platform returns 0 when no
            // drawable has that name, so callers must check for 0 before using the id.
            return context.resources.getIdentifier(drawableName, "drawable", context.packageName)
        }

        fun startPopupAnimation(activity: Activity, clContentPopup: View, ivPopupBackground: View) {
            // Grows the content from zero to full size on both axes, pivoting on the view's own
            // centre (0.5 relative to self).
            val animScale = ScaleAnimation(
                0F,
                1F,
                0F,
                1F,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5F,
                ScaleAnimation.RELATIVE_TO_SELF,
                0.5F
            )
            // Timings live in string resources and are parsed here, so a non-numeric resource
            // value throws NumberFormatException.
            val animDuration =
                activity.resources.getString(R.string.openClosePopupAnimationDuration).toLong()
            animScale.duration = animDuration
            val animStartDelay = activity.resources.getString(R.string.openClosePopupAnimationDurationStartDelay).toLong()
            animScale.startOffset = animStartDelay
            // The animation is attached through the animation property and delayed by the start
            // offset rather than started with startAnimation.
            clContentPopup.animation = animScale
            clContentPopup.animate().start()

            // In parallel, the dim background fades linearly to the alpha from resources after its
            // own start delay.
            val dimAnimator: ViewPropertyAnimator = ivPopupBackground.animate()
            dimAnimator.interpolator = LinearInterpolator()
            dimAnimator.duration = activity.resources.getString(R.string.dimmedBackgroundAnimationDuration).toLong()
            dimAnimator.alpha(activity.resources.getString(R.string.dimmedBackgroundAlpha).toFloat())
            dimAnimator.startDelay = activity.resources.getString(R.string.dimmedBackgroundAnimationStartDelay).toLong()
            dimAnimator.start()
        }

        fun dismissPopupAnimation(activity: Activity, clContentPopup: View, ivPopupBackground: View, dialog: Dialog) {
            // Mirror of the open animation: shrinks from full size to zero around the centre, with
            // no start offset so closing begins at once.
            val animScale =
                ScaleAnimation(
                    1F,
                    0F,
                    1F,
                    0F,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5F,
                    ScaleAnimation.RELATIVE_TO_SELF,
                    0.5F
                )
            val animDuration =
                activity.resources.getString(R.string.openClosePopupAnimationDuration).toLong()
            animScale.duration = animDuration

            // Keeps the shrunken state after the animation ends so the content does not snap back
            // to full size before the dialog closes.
            animScale.fillAfter = true
            animScale.isFillEnabled = true
            animScale.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {

                }

                override fun onAnimationEnd(animation: Animation?) {
                    // The dialog is dismissed only here, so it stays visible for the whole shrink;
                    // the fade below runs on its own and is not awaited.
                    dialog.dismiss()
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
            clContentPopup.startAnimation(animScale)

            val dimAnimator = ivPopupBackground.animate()
            dimAnimator.interpolator = LinearInterpolator()
            dimAnimator.duration = activity.resources.getString(R.string.dimmedBackgroundAnimationDuration).toLong()
            // Fades the dim layer fully out, using the same duration and delay resources as the
            // opening fade.
            dimAnimator.alpha(0F)
            dimAnimator.startDelay = activity.resources.getString(R.string.dimmedBackgroundAnimationStartDelay).toLong()
            dimAnimator.start()
        }

        /**
         * Returns the screen width
         *
         * @param context: context of current page
         * @return the screen width
         */
        fun getScreenWidth(context: Context): Int {
            val metrics = DisplayMetrics()
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Width comes from the default display metrics in physical pixels.
            windowManager.defaultDisplay.getMetrics(metrics)
            return metrics.widthPixels
        }


        /**
         * Saves bitmap image into the given directory as PNG.
         *
         * @param bitmap:        bitmap from which a PNG image will be saved
         * @param directoryPath: path of directory that contains image
         * @param name:          name of the image file, without extension
         */
        fun saveImage(
            bitmap: Bitmap,
            directoryPath: String,
            name: String
        ): Boolean {
            val photoDirectory = File(directoryPath)
            // Creates the folder and any missing parents; fails only when it is absent and cannot
            // be created.
            if (!photoDirectory.exists() && !photoDirectory.mkdirs()) {
                Log.d("PhotoHandler", "Can't create directory to save image.")
                return false
            }
            // An existing file with the same name is overwritten.
            val file = File(photoDirectory.path + File.separator + name + ".png")
            // use closes the stream even if compression throws; PNG is lossless, so the quality
            // value 100 has no effect, and a FileOutputStream error propagates to the caller.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            return true
        }

        //--------------------------------------------------------------------------------------------------------------
        //---- Gallery folder
        //--------------------------------------------------------------------------------------------------------------
        fun showImageInGallery(
            context: Context,
            path: String
        ) {
            // Asks the media scanner to index the file at this path so it appears in gallery apps.
            val mediaScanIntent =
                Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val contentUri = Uri.fromFile(File(path))
            mediaScanIntent.data = contentUri
            context.sendBroadcast(mediaScanIntent)
        }

        fun getGreetingCardFile(): File? {
            // Points at a DorlaRen subfolder of the shared public Pictures directory, making saved
            // cards visible to other apps.
            val mediaStorageDir = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                Constants.GALLERY_FOLDER_NAME
            )
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.d("getStickerFile()", "Can't create directory to save image.")
                return null
            }
            // Name follows IMG_yyyyMMdd_HHmmss.png, so two calls within the same second return the
            // same path; the file itself is not created here.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            return File(
                mediaStorageDir.path + File.separator + "IMG_" + timeStamp + ".png"
            )
        }
        //--------------------------------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------------------------------
        //---- Save share image. This cache image is used for sharing
        //--------------------------------------------------------------------------------------------------------------
        private fun getPathOfShareImage(context: Context): String {
            // Repeated separators collapse when File normalizes the path, so the result resolves
            // to a share_image folder inside the app cache.
            return context.cacheDir.path + File.separator + File.separator + Constants.PATH_SHARE_IMAGE
        }

        fun getGreetingCardShareFile(activity: Activity): File? {
            val mediaStorageDir = File(
                getPathOfShareImage(activity)
            )
            // Create the storage directory if it does not exist
            if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
                Log.d("getStickerFile()", "Can't create directory to save image.")
                return null
            }
            // The name is fixed, so each new share image replaces the previous one and only one
            // cached card exists at a time.
            return File(
                mediaStorageDir.path + File.separator + "IMG_CARD.png"
            )
        }
        //--------------------------------------------------------------------------------------------------------------

        //--------------------------------------------------------------------------------------------------------------
        //---- Share images to another apps
        //--------------------------------------------------------------------------------------------------------------
        fun shareGreetingCardOn(activity: Activity, path: String, packageName: String) {
            val file = File(path)
            // Wraps the file in a content URI under the given FileProvider authority; a path
            // outside that provider's configured roots throws IllegalArgumentException here,
            // before the try block, so the caller sees it.
            val photoURI = FileProvider.getUriForFile(
                activity,
                "com.valentinesdaycards.greetingcardmaker.loveecardscca",
                file
            )
            if (photoURI != null) {

                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                // Lets the receiving app read the content URI without holding storage permission.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                shareIntent.setDataAndType(
                    photoURI,
                    activity.contentResolver.getType(photoURI)
                )
                // The image reaches the receiver through EXTRA_STREAM; setting type afterwards
                // clears the data set above, as Intent.setType does.
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI)
                // An empty name or the OTHER sentinel means no specific app, so the intent stays
                // unbound and a chooser is shown below.
                if (packageName.isNotEmpty() && packageName != Constants.OTHER_PACKAGE_NAME) {
                    shareIntent.setPackage(packageName)
                }
                shareIntent.type = "image/*"
                try {
                    if (packageName.isNotEmpty() && packageName != Constants.OTHER_PACKAGE_NAME) {
                        activity.startActivity(shareIntent)
                    } else {
                        activity.startActivity(
                            Intent.createChooser(
                                shareIntent,
                                activity.resources.getString(R.string.txtShareTo)
                            )
                        )
                    }
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                    showMessageAppNotInstalled(
                        activity,
                        packageName
                    )
                } catch (e: Exception) {
                    // Any other failure is only printed, so the caller gets no signal that sharing
                    // did not start.
                    e.printStackTrace()
                }
            }
        }

        private fun showMessageAppNotInstalled(activity: Activity, packageName: String) {
            // Only the five known share-target packages have a message; any other name, including
            // empty or OTHER, shows nothing.
            when (packageName) {
                Constants.VIBER_PACKAGE_NAME -> Toast.makeText(
                    activity,
                    activity.getString(R.string.viber_not_installed),
                    Toast.LENGTH_SHORT
                ).show()
                Constants.WHATSAPP_PACKAGE_NAME -> Toast.makeText(
                    activity,
                    activity.getString(R.string.whatsapp_not_installed),
                    Toast.LENGTH_SHORT
                ).show()
                Constants.INSTAGRAM_PACKAGE_NAME -> Toast.makeText(
                    activity,
                    activity.getString(R.string.instagram_not_installed),
                    Toast.LENGTH_SHORT
                ).show()
                Constants.FACEBOOK_PACKAGE_NAME -> Toast.makeText(
                    activity,
                    activity.getString(R.string.facebook_not_installed),
                    Toast.LENGTH_SHORT
                ).show()
                Constants.MESSENGER_PACKAGE_NAME -> Toast.makeText(
                    activity,
                    activity.getString(R.string.messenger_not_installed),
                    Toast.LENGTH_SHORT
                ).show()
                else -> {
                    // No need
                }
            }
        }


        fun checkIsAppInstalled(activity: Activity, packageName: String): Boolean {
            // Returns true silently; only the negative case has the side effect of a toast naming
            // the missing app.
            return if (isPackageInstalled(
                    packageName,
                    activity.packageManager
                )
            ) {
                true
            } else {
                showMessageAppNotInstalled(
                    activity,
                    packageName
                )
                false
            }
        }

        private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
            return try {
                // getApplicationInfo throws when the package is unknown, which the catch maps to
                // false; a package that is installed but disabled also yields false through its
                // enabled flag.
                packageManager.getApplicationInfo(packageName, 0).enabled
            } catch (e: Exception) {
                false
            }

        }
        //--------------------------------------------------------------------------------------------------------------
    }
}
