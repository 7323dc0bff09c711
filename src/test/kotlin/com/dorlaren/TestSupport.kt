package com.dorlaren

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.core.content.FileProvider
import com.dorlaren.helpers.HelperManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, advancing the clock by ms: timers, posts and animations that fall due run. */
fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/**
 * Polls (looper plus real time) until [what] gives a value: AsyncTask and Glide work on their own threads.
 * The main looper runs every few ms, so a post from Glide's thread runs before that thread waits on the main one.
 */
fun <T> await(what: () -> T?): T {
    repeat(3000) { idle(5); what()?.let { return it }; Thread.sleep(2) }
    throw AssertionError("timed out")
}

/** A tap as a person makes it: after the app's 500 ms debounce (HelperManager), then the looper runs. */
fun tap(view: View) {
    idle(600)
    view.performClick()
    idle()
}

/**
 * A new process starts with HelperManager's click mark at 0 and FileProvider's cache of roots empty.
 * Both statics outlive a Robolectric test while the clock starts near zero again and the app's cache
 * dir moves, so each test starts fresh.
 */
fun freshProcessState() {
    HelperManager::class.java.getDeclaredField("mLastClickTime").apply { isAccessible = true }.setLong(null, 0)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Starts an activity through its whole life cycle and lets its opening animation end. */
inline fun <reified T : Activity> start(intent: Intent? = null): T {
    freshProcessState()
    return Robolectric.buildActivity(T::class.java, intent).setup().get().also { idle(1000) }
}
