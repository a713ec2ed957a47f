package com.welvimex.guessmusic

import com.google.gson.Gson
import com.healthbox.cnframework.mmkv.HBMMKV
import com.welvimex.guessmusic.common.UserCashChangedEvent
import com.welvimex.guessmusic.common.UserCoinsChangedEvent
import com.welvimex.guessmusic.common.UserInfoChangedEvent
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.ResultData
import com.welvimex.guessmusic.request.UserRequestHelper
import org.greenrobot.eventbus.EventBus

/**
 * The defaults stand for a visitor with nothing loaded. The rate is coins per yuan, so 10000 coins
 * make 1元, as the withdraw prompt shows.
 */
data class UserInfo(
    val id: Int = 0,
    val avatar: String = "",
    val nickName: String = "",
    val invitationCode: String = "",
    val coinsToMoneyExchangeRate: Int = 10000,
    val title1: String = "",
    val title2: String = "",
    val description1: String = "",
    val description2: String = ""
) {
    /**
     * Each flow that stores a total from the server sets it here, which posts its change event.
     */
    var totalCoins: Int = 0
        set(value) {
            // Declared in the class body, so copy(), equals and toString leave these totals out.
            field = value
            EventBus.getDefault().post(UserCoinsChangedEvent())
        }
    var totalCash: String = "0"
        set(value) {
            field = value
            EventBus.getDefault().post(UserCashChangedEvent())
        }
}

/**
 * The user, a visitor too, and the login token, kept across starts in HBMMKV.
 */
object UserInfoManager {
    private const val MMKV_USER_INFO = "MMKV_USER_INFO"
    private const val MMKV_AUTHORIZATION = "MMKV_AUTHORIZATION"
    /**
     * Filled on first read; the setter keeps it in step with MMKV.
     */
    private var cachedUserInfo: UserInfo? = null

    val isLogin: Boolean
        get() = authorization.isNotEmpty()

    /**
     * Sent as the Authorization header while logged in; empty for a visitor.
     */
    var authorization: String
        get() = HBMMKV.getString(MMKV_AUTHORIZATION, "") ?: ""
        set(value) = HBMMKV.putString(MMKV_AUTHORIZATION, value)

    var userInfo: UserInfo
        get() = cachedUserInfo
            ?: (HBMMKV.getString(MMKV_USER_INFO, null)?.let { Gson().fromJson(it, UserInfo::class.java) } ?: UserInfo()).also { cachedUserInfo = it }
        set(value) {
            cachedUserInfo = value
            HBMMKV.putString(MMKV_USER_INFO, Gson().toJson(value))
        }

    /**
     * Asks the server for the current user and posts UserInfoChangedEvent once it is stored.
     */
    fun fetchUserInfo() {
        UserRequestHelper.getUserInfo(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // A nonzero code keeps the stored user and posts nothing.
                if (resultData.code != 0) return
                userInfo = Gson().fromJson(resultData.data.toString(), UserInfo::class.java)
                EventBus.getDefault().post(UserInfoChangedEvent())
            }
        })
    }

    fun logout() {
        // Cleared before the fetch, so isLogin is already false when the request is made.
        authorization = ""
        // Reset to defaults, so reads made before the reply show no logged-in data.
        userInfo = UserInfo()
        fetchUserInfo()
    }
}
