/*
 * A dialog offering WeChat login. The button starts WeixinSignIn.authorize, and the code it
 * returns is posted to UserRequestHelper.login. On code 0, the token and user from the reply
 * replace the ones UserInfoManager stores, UserInfoChangedEvent is posted and the dialog closes. A
 * server error shows its msg and a network or parse failure shows a fixed toast; in both cases the
 * dialog stays open for another try.
 */
package com.welvimex.guessmusic.modules.me

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.google.gson.Gson
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.UserInfo
import com.welvimex.guessmusic.UserInfoManager
import com.welvimex.guessmusic.common.UserInfoChangedEvent
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.ResultData
import com.welvimex.guessmusic.request.UserRequestHelper
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import standin.wechat.WeixinSignIn

/**
 * Logs in with WeChat: the auth code goes to the server, whose token and user are stored.
 */
class WeixinLoginAlert(private val activity: Activity) : Dialog(activity) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_weixin_login)
        findViewById<TextView>(R.id.weixinLoginTextView).setOnClickListener {
            WeixinSignIn.authorize(activity) { code ->
                UserRequestHelper.login(code, object : BaseCallback() {
                    override fun onResponseSucceed(resultData: ResultData) {
                        if (resultData.code != 0) {
                            Toast.makeText(activity, resultData.msg, Toast.LENGTH_SHORT).show()
                            return
                        }
                        // When data is missing, BaseCallback supplies an empty JSONObject;
                        // optString then yields an empty token, so isLogin stays false.
                        val data = resultData.data as JSONObject
                        UserInfoManager.authorization = data.optString("token")
                        // userInfo arrives as a JSON string inside data. The setter caches it and
                        // persists it to HBMMKV, all before the event below is posted.
                        UserInfoManager.userInfo = Gson().fromJson(data.optString("userInfo"), UserInfo::class.java)
                        EventBus.getDefault().post(UserInfoChangedEvent())
                        dismiss()
                    }

                    override fun onResponseFailed() {
                        Toast.makeText(activity, "登录失败，请稍后重试", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }
        // Closing only dismisses the dialog. An authorize flow that has already started keeps
        // running and can still store the login.
        findViewById<TextView>(R.id.closeTextView).setOnClickListener { dismiss() }
    }
}
