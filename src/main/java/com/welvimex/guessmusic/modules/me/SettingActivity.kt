package com.welvimex.guessmusic.modules.me

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.UserInfoManager

class SettingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        // Logging out makes the user a visitor again; the visitor is fetched and the tabs redraw.
        findViewById<TextView>(R.id.logoutTextView).setOnClickListener {
            UserInfoManager.logout()
            // Finishes at once; the visitor arrives later through UserInfoChangedEvent.
            finish()
        }
    }
}
