/*
 * Fetches the withdraw records and shows one text row per record in a plain ListView. ListView
 * shows its empty view while the adapter is null or empty, so the empty text stays up until a
 * successful reply fills the list, and stays if the request fails.
 */
package com.welvimex.guessmusic.modules.me

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.request.BaseCallback
import com.welvimex.guessmusic.request.ResultData
import com.welvimex.guessmusic.request.WithdrawRequestHelper
import org.json.JSONArray

/**
 * The user's withdrawals, newest first as the server lists them.
 */
class WithdrawRecordActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_record)
        val listView = findViewById<ListView>(R.id.recordListView)
        listView.emptyView = findViewById(R.id.emptyTextView)
        WithdrawRequestHelper.getWithdrawRecords(object : BaseCallback() {
            override fun onResponseSucceed(resultData: ResultData) {
                // Anything other than an array, including BaseCallback's empty-object fallback,
                // leaves the list empty. The response code is not checked.
                val array = resultData.data as? JSONArray ?: return
                // Each row joins cash, time and status as text, using empty strings for missing
                // fields; for example, cash 1 becomes 提现1元.
                val rows = (0 until array.length()).map {
                    val record = array.getJSONObject(it)
                    "提现${record.optString("cash")}元  ${record.optString("time")}  ${record.optString("status")}"
                }
                listView.adapter = ArrayAdapter(this@WithdrawRecordActivity, android.R.layout.simple_list_item_1, rows)
            }
        })
    }
}
