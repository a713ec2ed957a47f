/*
 * Holds the sign-in list models and draws each day's card. The adapter only reports taps through
 * listener, with the card's position, and leaves any sign-in request to the receiver. Status
 * decides the card's text, border and text colour: 1 shows 领取 in purple, 2 shows 已签到 in grey, and
 * any other value shows 未到. BreakthroughData is a separate model that this adapter does not use.
 */
package com.welvimex.guessmusic.modules.task

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.common.OnItemClickListener

/**
 * Gson fills this from the sign-in list JSON. status: 0 not yet, 1 can sign in, 2 signed in.
 */
data class SignInData(
    val checkPoint: Int,
    val status: Int,
    val adType: Int,
    val reward: String,
    val rewardType: Int
)

/**
 * Another model filled from JSON, holding a checkpoint, a coin amount and a status; nothing here
 * interprets its status codes.
 */
data class BreakthroughData(
    val checkPoint: Int,
    val coins: Int,
    val status: Int
)

/**
 * One item a day: "第N天", its reward (coins, or cash with 元) and its state.
 */
class SignInAdapter(val data: List<SignInData>) : RecyclerView.Adapter<SignInAdapter.ViewHolder>() {

    /**
     * When null, taps are ignored.
     */
    var listener: OnItemClickListener? = null

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val signInData = data[position]
        // Every card is clickable whatever its status, so a receiver that claims a reward has to
        // check status itself.
        holder.itemView.setOnClickListener {
            listener?.onClick(it, position)
        }
        holder.signDayTextView.text = "第${signInData.checkPoint}天"
        // rewardType 1 shows the number bare as coins; any other value is treated as cash, so
        // reward "0.5" with type 2 shows 0.5元.
        holder.signRewardTextView.text = if (signInData.rewardType == 1) signInData.reward else signInData.reward + "元"
        // Status values other than 1 and 2, not only 0, fall through to the not-yet style.
        when (signInData.status) {
            1 -> {
                holder.signStatusTextView.text = "领取"
                holder.itemView.setBackgroundResource(R.drawable.shape_arc_rect_stroke_purple_6dp)
                holder.signStatusTextView.setTextColor(Color.parseColor("#7B3FF2"))
            }
            2 -> {
                holder.signStatusTextView.text = "已签到"
                holder.itemView.setBackgroundResource(R.drawable.shape_arc_rect_stroke_light_blue_6dp)
                holder.signStatusTextView.setTextColor(Color.parseColor("#666666"))
            }
            else -> {
                holder.signStatusTextView.text = "未到"
                holder.itemView.setBackgroundResource(R.drawable.shape_arc_rect_stroke_orange_6dp)
                holder.signStatusTextView.setTextColor(Color.parseColor("#999999"))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_sign_in, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val signDayTextView: TextView = itemView.findViewById(R.id.signDayTextView)
        val signRewardTextView: TextView = itemView.findViewById(R.id.signRewardTextView)
        val signStatusTextView: TextView = itemView.findViewById(R.id.signStatusTextView)
    }
}
