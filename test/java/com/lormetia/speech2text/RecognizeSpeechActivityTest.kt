package com.lormetia.speech2text

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class RecognizeSpeechActivityTest : SpeechTestBase() {

    private val RecognizeSpeechActivity.failure get() = requireViewById<TextView>(R.id.tv_failure)

    @Test
    fun offlineShowsNoInternet() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val activity = share()
        assertEquals(View.VISIBLE, activity.failure.visibility)
        assertEquals(context.getString(R.string.no_internet), activity.failure.text.toString())
        assertEquals(0, server.requestCount)
    }
}
