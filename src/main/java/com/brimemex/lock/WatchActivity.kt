/*
 * Starts the watch UI. It gives HandheldHandler the application context before the initial message
 * to the handheld, then gets the activity's LockViewModel and shows LockScreen inside BauerTheme.
 */
package com.brimemex.lock

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.brimemex.lock.repository.HandheldHandler
import com.brimemex.lock.screen.LockScreen
import com.brimemex.lock.theme.BauerTheme
import com.brimemex.lock.viewmodel.LockViewModel

/**
 * The watch app: shows the lock the phone sends and toggles it on tap.
 */
class WatchActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HandheldHandler.applicationContext = applicationContext
        HandheldHandler.sendInitialMessageToHandheld()
        // ViewModelProvider keeps the same LockViewModel for this activity across configuration
        // changes.
        val lockViewModel = ViewModelProvider(this).get(LockViewModel::class.java)
        setContent {
            BauerTheme {
                // Tells LockScreen whether the display is round.
                LockScreen(lockViewModel = lockViewModel, isScreenRound = resources.configuration.isScreenRound)
            }
        }
    }
}
