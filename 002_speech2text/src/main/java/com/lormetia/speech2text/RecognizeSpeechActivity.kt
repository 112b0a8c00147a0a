/*
 * Takes the intent this activity was started with, hands it to SpeechViewModel for speech
 * recognition and translation, and shows the transcript, the translation or a failure message.
 * onCreate inflates the views, subscribes to three LiveData streams, starts recognition and then
 * wires the click handlers. Recognition runs in a coroutine on the IO dispatcher and switches to
 * the main thread only to show the progress state. The action buttons work on the displayed
 * translation: copy sends a local broadcast, share opens a chooser, speak toggles TextSpeech, and
 * the head image reopens the app's launcher screen.
 */
package com.lormetia.speech2text

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.viewModels
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.havehun.text.speech.TextSpeech
import com.lormetia.speech2text.databinding.ActivityRecognizeSpeechBinding
import com.lormetia.speech2text.restapi.SpeechRepo
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Action of the local broadcast sent on copy, which carries the label and text under the two extra
 * keys below.
 */
private const val BROADCAST_ACTION_CLIPBOARD_TEXT = "BROADCAST_ACTION_CLIPBOARD_TEXT"
private const val EXTRA_TEXT = "text"
private const val EXTRA_LABEL = "label"

class RecognizeSpeechActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var binding: ActivityRecognizeSpeechBinding
    /**
     * AndroidViewModelFactory builds the view model with the application, so the model can hold an
     * application context.
     */
    private val speechViewModel: SpeechViewModel by viewModels {
        ViewModelProvider.AndroidViewModelFactory.getInstance(
            application
        )
    }
    /**
     * Lazy, so TextSpeech is built on first use, in onPause or when a translation arrives, and is
     * tied to the application context rather than the activity.
     */
    private val textSpeech by lazy { TextSpeech(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecognizeSpeechBinding.inflate(layoutInflater)
        setContentView(binding.root)
        observer()
        launchRecognizeSpeech()
        setOnClick(this)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Stops any ongoing speech once the screen leaves the foreground.
        textSpeech.stopSpeech()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        setOnClick(null)
    }

    private fun launchRecognizeSpeech() {
        // Without a network, only the message is shown and tvFailure is made not clickable, so
        // tapping it does not retry.
        if (!isNetworkConnected(this))  {
            showFailure(R.string.no_internet)
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // A null uri ends the coroutine before the progress state is shown, so the screen
            // stays as it was.
            val uri = speechViewModel.handleIntent(intent) ?: return@launch

            // View changes must run on the main thread, while the recognition call stays on IO.
            withContext(Dispatchers.Main) {
                preRecognize()
            }

            speechViewModel.commitRecognize(uri)
        }
    }

    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as
        // disconnected.
        return networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected
    }

    private fun setOnClick(onClickListener: View.OnClickListener?) {
        binding.tvFailure.setOnClickListener(onClickListener)
        binding.btnCopy.setOnClickListener(onClickListener)
        binding.btnShare.setOnClickListener(onClickListener)
        binding.btnSpeak.setOnClickListener(onClickListener)
        binding.ibHead.setOnClickListener(onClickListener)
    }

    private fun observer() {
        // Only failures are handled here; a successful transcript is shown through the combined
        // stream below, together with its translation.
        speechViewModel.transcriptLiveData.observe(this) { transcriptResult ->
            if (!transcriptResult.isSuccess) {
                recognizeFailure(transcriptResult.exceptionOrNull())
            }
        }
        speechViewModel.recognizeAndTranslateSuccessLiveData.observe(this) { (transcriptResult, transResult) ->
            recognizeSuccess(transcriptResult)
            translateSuccess(transResult)
        }
        // A failed translation replaces the whole content area with the failure text.
        speechViewModel.translateLiveData.observe(this) { transResult ->
            if (!transResult.isSuccess) {
                translateFailure()
            }
        }
    }

    private fun preRecognize() {
        binding.tvFailure.visibility = View.GONE
        binding.groupContent.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
    }

    private fun recognizeSuccess(transcriptResult: SpeechRepo) {
        val speechTranscriptSB = StringBuilder()
        // Joins the first alternative of each result with no separator; a result with no
        // alternatives adds an empty string. For example, results "hello" and "world" give
        // "helloworld".
        transcriptResult.results.forEach { speechResult ->
            val speechText = speechResult.alternatives.firstOrNull()?.transcript ?: ""
            speechTranscriptSB.append(speechText)
        }
        binding.tvSpeechText.text = speechTranscriptSB.toString()
        binding.tvFailure.visibility = View.GONE
        binding.groupContent.visibility = View.VISIBLE
        binding.progressBar.visibility = View.GONE
    }

    private fun recognizeFailure(e: Throwable?) {
        // The duration, size and empty-content cases make the message not clickable, so a tap
        // cannot retry; any other error leaves clickability as it was, so a clickable tvFailure
        // retries through onClick.
        when (e) {
            is SpeechViewModel.DurationLimitException -> {
                binding.tvFailure.text = applicationContext.getString(R.string.speech_duration_over_limit)
                binding.tvFailure.isClickable = false
            }
            is SpeechViewModel.SizeLimitException -> {
                binding.tvFailure.text = applicationContext.getString(R.string.speech_size_over_limit)
                binding.tvFailure.isClickable = false
            }
            is SpeechViewModel.EmptyContentException -> {
                binding.tvFailure.text = applicationContext.getString(R.string.speech_empty_content)
                binding.tvFailure.isClickable = false
            }
            else -> {
                binding.tvFailure.text = applicationContext.getString(R.string.recognition_failed)
            }
        }
        binding.tvFailure.visibility = View.VISIBLE
        binding.groupContent.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
    }

    /**
     * Does not hide the progress bar or content, since it is only used before recognition starts.
     */
    private fun showFailure(@StringRes strRes: Int) {
        binding.tvFailure.text = applicationContext.getString(strRes)
        binding.tvFailure.isClickable = false
        binding.tvFailure.visibility = View.VISIBLE
    }

    /**
     * The speak button is shown only when TTS supports the target language, and the locale goes in
     * the button's tag for onClick to read; with no target language the button is hidden.
     */
    private fun translateSuccess(transResult: SpeechViewModel.TransResult) = lifecycleScope.launch(Dispatchers.Main) {
        binding.tvSpeechTranslation.text = transResult.translation
        transResult.targetLanguage?.let {tag ->
            val ttsSupport = textSpeech.isLanguageAvailable(Locale.forLanguageTag(tag))
            binding.btnSpeak.visibility = if (ttsSupport) View.VISIBLE else View.GONE
            binding.btnSpeak.tag = Locale.forLanguageTag(tag)
        }
        if (transResult.targetLanguage == null) {
            binding.btnSpeak.visibility = View.GONE
        }
    }

    private fun translateFailure() {
        binding.tvFailure.setText(R.string.translate_failed)
        binding.tvFailure.visibility = View.VISIBLE
        binding.groupContent.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
    }

    override fun onClick(v: View?) {
        when (v) {
            // Tapping the failure text runs the network check and recognition again.
            binding.tvFailure -> launchRecognizeSpeech()
            binding.btnCopy -> {
                val content = binding.tvSpeechTranslation.text.toString()
                // The text is not copied here; it is broadcast locally with the label "speech",
                // and the toast is shown whether or not anything receives it.
                val intent = Intent(BROADCAST_ACTION_CLIPBOARD_TEXT)
                intent.putExtra(EXTRA_LABEL, "speech")
                intent.putExtra(EXTRA_TEXT, content)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                Toast.makeText(applicationContext, R.string.copy_complated, Toast.LENGTH_SHORT).show()
            }
            binding.btnShare -> {
                val content = binding.tvSpeechTranslation.text.toString()
                share(this, content)
            }
            binding.btnSpeak -> {
                // The tag holds the Locale set in translateSuccess, which runs before the button
                // can be visible.
                val locale = binding.btnSpeak.tag as Locale
                val content = binding.tvSpeechTranslation.text.toString()

                lifecycleScope.launch {
                    // The same button toggles: a tap while speaking stops speech instead of
                    // restarting it.
                    if (textSpeech.isSpeeching()) {
                        textSpeech.stopSpeech()
                    } else {
                        textSpeech.speech(content, locale)
                    }
                }
            }
            binding.ibHead -> {
                // Relaunches the app's launcher activity, clearing activities above it in the
                // task, then closes this screen.
                val startAppIntent = packageManager.getLaunchIntentForPackage(packageName)
                startAppIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startAppIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(startAppIntent)
                finish()
            }
        }
    }

    private fun share(context: Context, text: String, subject: String = ""): Boolean {
        // Returns false when no activity can handle the chooser; the subject defaults to an empty
        // string.
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(intent, null))
            return true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            return false
        }
    }

    companion object {
    }
}
