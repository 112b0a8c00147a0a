/*
 * Runs one speech recognition and translation request built from the launching Intent, then shows
 * the transcript and its translation. In onCreate it subscribes to three LiveData streams of
 * SpeechViewModel, starts the request and registers itself as the click listener for five views.
 * The work runs on an IO coroutine, and results come back only through the observers: a combined
 * success pair fills both texts, while a failure on either stream swaps the content for a failure
 * message. Clicks retry the request, copy, share, speak the translation, or return to the app's
 * launcher screen.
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
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.havehun.text.speech.TextSpeech
import com.lormetia.speech2text.databinding.ActivityRecognizeSpeechBinding
import com.lormetia.speech2text.restapi.SpeechRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * 识别语音
 *
 */
class RecognizeSpeechActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var binding: ActivityRecognizeSpeechBinding
    /**
     * AndroidViewModelFactory builds the view model from the Application, and the viewModels
     * delegate keeps the same instance across configuration changes.
     */
    private val speechViewModel by viewModels<SpeechViewModel> {
        ViewModelProvider.AndroidViewModelFactory.getInstance(application)
    }

    /**
     * Created on first use, with the application context rather than the activity.
     */
    private val textSpeech by lazy { TextSpeech(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRecognizeSpeechBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Observers are registered before the request starts, and click listeners are attached
        // last.
        observer()
        launchRecognizeSpeech()
        setOnClick(this)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Stops any speech playback when the screen leaves the foreground.
        textSpeech.stopSpeech()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null detaches this activity from all five views.
        setOnClick(null)
    }

    /**
     * 识别语音转换成文本
     *
     */
    private fun launchRecognizeSpeech() {
        // The connectivity check runs before any coroutine starts; when offline only the failure
        // text is shown, and progress and content visibility are left as they are.
        if (!isNetworkConnected(this)) {
            showFailure(R.string.no_internet)
            return
        }
        // commitRecognize also runs on this IO coroutine; its outcome is delivered through
        // LiveData, not returned here.
        lifecycleScope.launch(Dispatchers.IO) {
            // 处理Intent
            val speechData = speechViewModel.handleIntent(intent)
            // When handleIntent returns null nothing further happens, so no progress bar is shown.
            if (speechData != null) {
                // View changes are switched to the main thread before recognition is committed.
                withContext(Dispatchers.Main) {
                    preRecognize()
                }
                // 识别
                speechViewModel.commitRecognize(speechData)
            }
        }
    }

    /**
     * 网络是否连接
     *
     * @return true：已经连接，false：未连接
     */
    @Suppress("DEPRECATION")
    private fun isNetworkConnected(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // Counts as connected only when there is an active network that is both available and
        // connected; the API is deprecated, hence the Suppress annotation.
        return networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected
    }

    /**
     * 设置点击事件
     *
     * @param onClickListener 点击监听器
     */
    private fun setOnClick(onClickListener: View.OnClickListener?) {
        binding.tvFailure.setOnClickListener(onClickListener)
        binding.btnCopy.setOnClickListener(onClickListener)
        binding.btnShare.setOnClickListener(onClickListener)
        binding.btnSpeak.setOnClickListener(onClickListener)
        binding.ibHead.setOnClickListener(onClickListener)
    }

    private fun observer() {
        // Only failures are handled here; success arrives through the combined stream below.
        speechViewModel.transcriptLiveData.observe(this) {
            if (!it.isSuccess) {
                recognizeFailure(it.exceptionOrNull())
            }
        }

        // The pair holds the recognition result first and the translation result second, so both
        // texts are shown together.
        speechViewModel.recognizeAndTranslateSuccessLiveData.observe(this) {
            recognizeSuccess(it.first)
            translateSuccess(it.second)
        }

        speechViewModel.translateLiveData.observe(this) {
            if (!it.isSuccess) {
                translateFailure()
            }
        }
    }

    /**
     * 识别发起前
     *
     */
    private fun preRecognize() {
        // Hides both the failure text and the content while the request is in flight.
        binding.tvFailure.visibility = View.GONE
        binding.groupContent.visibility = View.GONE
        binding.progressBar.visibility = View.VISIBLE
    }

    /**
     * 识别成功
     *
     * @param speechRepo 语音识别结果
     */
    private fun recognizeSuccess(speechRepo: SpeechRepo) {
        val stringBuilder = StringBuilder()
        // Joins the first alternative of each result with no separator; a result with no
        // alternatives adds an empty string. For example, results "hello " and "world" give "hello
        // world".
        speechRepo.results.forEach { subSpeech ->
            val transcript: String = subSpeech.alternatives.firstOrNull()?.transcript ?: ""
            stringBuilder.append(transcript)
        }
        binding.tvSpeechText.text = stringBuilder.toString()
        binding.tvFailure.visibility = View.GONE
        binding.groupContent.visibility = View.VISIBLE
        binding.progressBar.visibility = View.GONE
    }

    /**
     * 识别失败
     *
     */
    private fun recognizeFailure(throwable: Throwable?) {
        // The three limit and empty cases make the failure text non-clickable so a tap does not
        // retry; the else branch leaves clickability unchanged.
        when (throwable) {
            is SpeechViewModel.DurationLimitException -> {
                // 音频时长超过限制
                val text = applicationContext.getString(R.string.speech_duration_over_limit)
                binding.tvFailure.text = text
                binding.tvFailure.isClickable = false
            }

            is SpeechViewModel.SizeLimitException -> {
                // 音频大小超过限制
                val text = applicationContext.getString(R.string.speech_size_over_limit)
                binding.tvFailure.text = text
                binding.tvFailure.isClickable = false
            }

            is SpeechViewModel.EmptyContentException -> {
                // 未识别到文字
                val text = applicationContext.getString(R.string.speech_empty_content)
                binding.tvFailure.text = text
                binding.tvFailure.isClickable = false
            }

            else -> {
                // 识别失败
                val text = applicationContext.getString(R.string.recognition_failed)
                binding.tvFailure.text = text
            }
        }
        // Every failure case ends with the failure text shown and both content and progress
        // hidden.
        binding.tvFailure.visibility = View.VISIBLE
        binding.groupContent.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
    }

    /**
     * 显示错误信息
     *
     */
    private fun showFailure(stringId: Int) {
        // Only the failure text view is touched here, and it is made non-clickable.
        val text = applicationContext.getString(stringId)
        binding.tvFailure.text = text
        binding.tvFailure.isClickable = false
        binding.tvFailure.visibility = View.VISIBLE
    }

    /**
     * Returns the launched Job.
     */
    private fun translateSuccess(transResult: SpeechViewModel.TransResult) = lifecycleScope.launch(Dispatchers.Main) {
        binding.tvSpeechTranslation.text = transResult.translation
        transResult.targetLanguage?.let {
            // The target language is read as a BCP 47 tag, so "en-US" gives the locale en_US.
            val locale = Locale.forLanguageTag(it)
            val languageAvailable = textSpeech.isLanguageAvailable(locale)
            binding.btnSpeak.visibility = if (languageAvailable) View.VISIBLE else View.GONE
            // The locale is stored in the tag for the speak click handler.
            binding.btnSpeak.tag = locale
        }
        // With no target language the speak button is hidden, and any earlier tag stays in place.
        if (transResult.targetLanguage == null) {
            binding.btnSpeak.visibility = View.GONE
        }
    }

    private fun translateFailure() {
        // Reuses the failure text view but does not change its clickability.
        binding.tvFailure.setText(R.string.translate_failed)
        binding.tvFailure.visibility = View.VISIBLE
        binding.groupContent.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
    }

    override fun onClick(v: View?) {
        if (v == binding.tvFailure) {
            // Retries the whole flow, including the connectivity check.
            launchRecognizeSpeech()
        } else if (v == binding.btnCopy) {
            val translation = binding.tvSpeechTranslation.text.toString()
            // Copying is requested by a local broadcast that carries label and text extras; the
            // toast is shown whether or not any receiver handles it.
            val localIntent = Intent("BROADCAST_ACTION_CLIPBOARD_TEXT")
            localIntent.putExtra("label", "speech")
            localIntent.putExtra("text", translation)
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(localIntent)
            Toast.makeText(applicationContext, R.string.copy_complated, Toast.LENGTH_SHORT).show()
        } else if (v == binding.btnShare) {
            val translation = binding.tvSpeechTranslation.text.toString()
            share(this, translation)
        } else if (v == binding.btnSpeak) {
            // The cast depends on the tag set in translateSuccess, which also controls when this
            // button is visible.
            val locale = binding.btnSpeak.tag as Locale
            val text = binding.tvSpeechTranslation.text.toString()

            lifecycleScope.launch {
                // Acts as a toggle: a tap while speaking stops playback, otherwise the translation
                // is spoken in the stored locale.
                if (textSpeech.isSpeeching()) {
                    textSpeech.stopSpeech()
                } else {
                    textSpeech.speech(text, locale)
                }
            }
        } else if (v == binding.ibHead) {
            // Restarts the app's launcher activity with NEW_TASK and CLEAR_TOP, then closes this
            // screen.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            intent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
    }

    /**
     * 分享指定的文字
     *
     * @param text    文字
     * @param subject 分享标题
     */
    private fun share(context: Context, text: String, subject: String = ""): Boolean {
        // Sends plain text through a chooser; returns true once the chooser starts and false when
        // no activity is found.
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
            intent.putExtra(Intent.EXTRA_TEXT, text)
            context.startActivity(Intent.createChooser(intent, null))
            return true
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
        return false
    }

    companion object
}
