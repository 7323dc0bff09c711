/*
 * Base activity that runs a single runtime-permission request and ends it with a callback, and can
 * also place a banner ad. A subclass calls checkPermission, which saves the permission, request
 * code and dialog texts in fields, then either reports an existing grant, shows the rationale
 * dialog, or asks the system. onRequestPermissionsResult and onActivityResult read those saved
 * fields back, so each new checkPermission call replaces any request still pending. The open
 * dialog is kept in a field so onPause can close it.
 */
package com.dorlaren

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

open class MasterActivity : Activity() {

    /**
     * Holds -1 until checkPermission runs; both result callbacks act only when their requestCode
     * equals this value.
     */
    private var permissionCode: Int = -1
    /**
     * These lateinit fields are set only by checkPermission, so the dialogs and result callbacks
     * must not run before it.
     */
    private lateinit var permission: String
    private lateinit var messageDenied: String
    private lateinit var messageExplanation: String

    private var permissionListener: IPermissionInterface? = null

    private fun setPermissionListener(iPermissionInterface: IPermissionInterface?) {
        permissionListener = iPermissionInterface
    }

    /**
     * The activity passed to checkPermission gets exactly one of these calls per outcome;
     * onNeverAskAgainPermissionShowed may later be followed by permissionAllowed or
     * permissionDenied.
     */
    interface IPermissionInterface {
        fun permissionAllowed(permission: String, permissionCode: Int)
        fun permissionDenied(permission: String, permissionCode: Int)
        fun onNeverAskAgainPermissionShowed(permission: String, permissionCode: Int)
    }

    fun checkPermission(permission: String,
                        permissionCode: Int,
                        messageExplanation: String,
                        messageDenied: String,
                        activity: Activity) {
        // The activity must implement IPermissionInterface, otherwise this cast throws
        // ClassCastException.
        setPermissionListener(activity as IPermissionInterface?)
        this.permission = permission
        this.permissionCode = permissionCode
        this.messageExplanation = messageExplanation
        this.messageDenied = messageDenied
        // When the permission is already granted, permissionAllowed is called at once with no
        // dialog or system prompt.
        if (ContextCompat.checkSelfPermission(this, permission) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permission)) {
                showPermissionExplanationDialog()
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(permission), permissionCode)
            }
        } else permissionListener?.permissionAllowed(permission, permissionCode)
    }

    /**
     * An empty grantResults, as when the request is interrupted, is handled as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionCode -> {
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // A denial with no rationale to show means the system will not prompt again,
                    // so the only way left is the app's settings page.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        val builder = android.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)
                        builder.setTitle(resources.getString(R.string.permission_denied))
                        builder.setMessage(messageDenied)
                        builder.setPositiveButton(resources.getString(R.string.goToSettings), object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                intent.data = Uri.fromParts("package", packageName, null)
                                // Returning from settings comes back through onActivityResult
                                // under the same permissionCode.
                                startActivityForResult(intent, permissionCode)
                            }
                        })
                        builder.setNegativeButton(getText(R.string.cancel), object : DialogInterface.OnClickListener {
                            override fun onClick(di: DialogInterface, i: Int) {
                                permissionListener?.permissionDenied(permission, permissionCode)
                            }
                        })
                        dialog = builder.show()
                        // This is called as soon as the dialog appears, before the user picks
                        // either button.
                        permissionListener?.onNeverAskAgainPermissionShowed(permission, permissionCode)
                    } else {
                        // Otherwise the rationale is shown again, so the flow repeats until the
                        // user grants or picks No.
                        showPermissionExplanationDialog()
                    }
                } else permissionListener?.permissionAllowed(permission, permissionCode)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a grant is reported here; when the user leaves settings without granting, no
            // callback is made.
            permissionCode -> if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
                permissionListener?.permissionAllowed(permission, permissionCode)
        }
    }

    private fun showPermissionExplanationDialog() {
        val builder = android.app.AlertDialog.Builder(this, R.style.CustomDialogTheme)
        builder.setTitle(resources.getString(R.string.permission_denied))
        builder.setMessage(messageExplanation)
        builder.setPositiveButton(resources.getString(R.string.yes), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                ActivityCompat.requestPermissions(this@MasterActivity, arrayOf(permission), permissionCode)
            }
        })
        builder.setNegativeButton(resources.getString(R.string.no), object : DialogInterface.OnClickListener {
            override fun onClick(di: DialogInterface, i: Int) {
                permissionListener?.permissionDenied(permission, permissionCode)
            }
        })
        dialog = builder.show()
    }

    /**
     * Only the most recent dialog is kept, so onPause can dismiss it.
     */
    private var dialog: android.app.AlertDialog? = null

    override fun onPause() {
        super.onPause()
        // Closes the dialog so it is not left showing after the activity leaves the foreground.
        dialog?.dismiss()
    }

    /**
     * The current layout must contain a RelativeLayout with id rlAdViewHolder, or findViewById
     * returns null and the call throws; each call adds another AdView.
     */
    fun setBanner(unitId: String, adListener: AdListener?) {
        val adView = AdView(this)

        adView.adSize = AdSize.SMART_BANNER
        adView.adUnitId = unitId

        val adLayout = findViewById<RelativeLayout>(com.valentinesdaycards.greetingcardmaker.loveecardscca.R.id.rlAdViewHolder)
        adLayout.addView(adView)
        adLayout.gravity = Gravity.CENTER_HORIZONTAL

        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        // The listener is attached only after loadAd has been called.
        if (adListener != null)
            adView.adListener = adListener
    }
}
