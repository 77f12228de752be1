/*
 * Hosts AdCarouselFragment as an app would: it themes itself, initialises the SDK, then adds the
 * fragment to a FrameLayout built in code.
 */
package com.mitetix.nstation

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.mitetix.nstation.ui.fragment.AdCarouselFragment

/** A host app's screen: sets the SDK up and holds the carousel fragment in a container of its layout. */
class CarouselHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_NStation)
        super.onCreate(savedInstanceState)
        NStationSDK.init(this)
        setContentView(FrameLayout(this).apply { id = CONTAINER })
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, so adding again would put a second carousel into the container.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(CONTAINER, AdCarouselFragment()).commitNow()
    }

    companion object { const val CONTAINER = 0x7f0a7777 }
}
