package com.lormetia.speech2text

import android.app.Application
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.lormetia.translate.log.log
import kotlinx.coroutines.MainScope

/**
 * The scope for work that touches the screen from outside an activity.
 */
val mainScope = MainScope()

/**
 * The application, kept by the first screen created, for [toast].
 */
private lateinit var appContext: Application

fun toast(@StringRes id: Int) {
    Toast.makeText(appContext, id, Toast.LENGTH_SHORT).show()
}

fun onFirstScreenUsage(event: String, value: String) {
    log(BuildConfig.DEBUG, "FirstScreenUsage", "$event $value")
}

/**
 * A screen that draws its content in [Render] and calls [firstReady] once, when first created.
 */
abstract class Component<VM : ViewModel> : AppCompatActivity() {

    abstract fun viewModel(): VM

    abstract fun Render()

    open fun firstReady() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appContext = application
        Render()
        if (savedInstanceState == null) {
            firstReady()
        }
    }
}
