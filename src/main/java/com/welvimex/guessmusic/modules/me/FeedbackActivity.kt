/*
 * Collects feedback text and posts it through UserRequestHelper.feedback. The screen closes only
 * when the server answers with code 0; otherwise it stays open with the text kept, so the user can
 * edit it and send it again.
 */
package com.welvimex.guessmusic.modules.me

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.ResultData
import com.welvimex.guessmusic.request.UserRequestHelper

class FeedbackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        findViewById<TextView>(R.id.submitTextView).setOnClickListener {
            // The text is trimmed, so input made only of whitespace counts as empty and is
            // rejected locally without a request.
            val content = findViewById<EditText>(R.id.feedbackEditText).text.toString().trim()
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            UserRequestHelper.feedback(content, object : BaseCallback() {
                override fun onResponseSucceed(resultData: ResultData) {
                    // The server's msg is shown for success and error codes alike. A network or
                    // parse failure shows nothing, because onResponseFailed is not overridden.
                    Toast.makeText(this@FeedbackActivity, resultData.msg, Toast.LENGTH_SHORT).show()
                    if (resultData.code == 0) {
                        finish()
                    }
                }
            })
        }
    }
}
