/*
 * Wraps the TaskRequest calls and enqueues each one with the caller's callback. For reward calls
 * and the daily list, it picks the logged-in or visitor endpoint by UserInfoManager.isLogin. The
 * sign-card, sign-create and sign-list calls use one endpoint for everyone.
 */
package com.welvimex.guessmusic.request

import com.welvimex.guessmusic.UserInfoManager
import okhttp3.ResponseBody
import retrofit2.Callback

/**
 * Task calls; each reward call takes the ByAuth endpoint when logged in and the visitor one
 * otherwise.
 */
object TaskRequestHelper {
    /**
     * Created once, the first time the object is used, from RequestManager's Retrofit.
     */
    private val request: TaskRequest = RequestManager.getRetrofit().create(TaskRequest::class.java)

    fun getSignCardInfo(callback: Callback<ResponseBody>) {
        request.getSignCardInfo().enqueue(callback)
    }

    fun signCreate(callback: Callback<ResponseBody>) {
        request.signCreate().enqueue(callback)
    }

    fun getDailyTaskList(callback: Callback<ResponseBody>) {
        // isLogin is read on every call, so logging in or out switches endpoints without
        // rebuilding anything.
        val call = if (UserInfoManager.isLogin) request.getDailyTaskList() else request.getVisitorDailyTaskList()
        call.enqueue(callback)
    }

    fun getDailyTaskReward(taskId: Int, musicPosition: Int, callback: Callback<ResponseBody>) {
        val call =
            if (UserInfoManager.isLogin)
                request.getDailyTaskReward(taskId, musicPosition)
            else
                request.getVisitorDailyTaskReward(taskId, musicPosition)
        call.enqueue(callback)
    }

    fun getSignTaskList(callback: Callback<ResponseBody>) {
        request.getSignTaskList().enqueue(callback)
    }

    /**
     * checkPoint is passed to whichever endpoint is chosen, unchanged.
     */
    fun getSignInReward(checkPoint: Int, callback: Callback<ResponseBody>) {
        val call =
            if (UserInfoManager.isLogin)
                request.getSignTaskReward(checkPoint)
            else
                request.getVisitorSignTaskReward(checkPoint)
        call.enqueue(callback)
    }
}
