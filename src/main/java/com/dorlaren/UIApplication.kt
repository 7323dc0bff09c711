/*
 * At startup, maps the five system typeface names (DEFAULT, DEFAULT_BOLD, MONOSPACE, SERIF,
 * SANS_SERIF) to the one font named by the nameOfAppFont string resource through FontsOverride, so
 * text across the app uses that font.
 */
package com.dorlaren

import android.app.Application

import com.dorlaren.utils.FontsOverride

class UIApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // set default font for all screens - DEFAULT, DEFAULT_BOLD, SANS_SERIF, SERIF, MONOSPACE
        FontsOverride.setDefaultFont(this, "DEFAULT", getString(R.string.nameOfAppFont))
        FontsOverride.setDefaultFont(this, "DEFAULT_BOLD", getString(R.string.nameOfAppFont))
        FontsOverride.setDefaultFont(this, "MONOSPACE", getString(R.string.nameOfAppFont))
        FontsOverride.setDefaultFont(this, "SERIF", getString(R.string.nameOfAppFont))
        FontsOverride.setDefaultFont(this, "SANS_SERIF", getString(R.string.nameOfAppFont))
    }

}
