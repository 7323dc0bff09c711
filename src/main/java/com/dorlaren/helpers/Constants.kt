/*
 * Holds shared compile-time constants (asset location, folder names, share-target package names, a
 * permission request code) read through the companion object.
 */
package com.dorlaren.helpers

class Constants {
    companion object {
        const val ASSETS_PATH = "file:///android_asset/"

        // Folder name
        const val FONTS_FOLDER_NAME = "fonts"
        const val CARDS_FOLDER_NAME = "cards"
        const val EMOTICONS_FOLDER_NAME = "emoticons"

        const val GREETING_CARDS_PREVIEW_FOLDER_NAME = "preview"
        const val GREETING_CARDS_EMPTY_FOLDER_NAME = "empty"
        const val GALLERY_FOLDER_NAME = "DorlaRen"
        /**
         * Appended to the cache directory by HelperManager to form the folder of the single share
         * image.
         */
        const val PATH_SHARE_IMAGE = "/share_image/"
        const val ILLUSTRATION_DRAWABLE_NAME = "_illustration_ic"

        // PackageName
        const val WHATSAPP_PACKAGE_NAME = "com.whatsapp"
        const val VIBER_PACKAGE_NAME = "com.viber.voip"
        const val INSTAGRAM_PACKAGE_NAME = "com.instagram.android"
        const val FACEBOOK_PACKAGE_NAME = "com.facebook.katana"
        const val MESSENGER_PACKAGE_NAME = "com.facebook.orca"
        /**
         * Sentinel that makes shareGreetingCardOn open a chooser instead of targeting one app.
         */
        const val OTHER_PACKAGE_NAME = "other"

        // Request permission
        const val REQUEST_WRITE_EXTERNAL_STORAGE_PERMISSION = 102
    }
}
