/*
 * Lists the withdraw amounts as selectable cards. One position is tracked in selectedPosition; its
 * card is drawn orange and marked selected, and the others are light blue. The caller reads
 * selectedWithdrawData to learn which amount to send.
 */
package com.welvimex.guessmusic.modules.me

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvimex.guessmusic.R

/**
 * Gson fills this from the withdraw list JSON; cash is sent back as it is when withdrawing.
 */
data class WithdrawData(val cash: String)

/**
 * The withdraw options; tapping one selects it, the first is selected at start.
 */
class WithdrawAdapter(val data: List<WithdrawData>) : RecyclerView.Adapter<WithdrawAdapter.ViewHolder>() {
    /**
     * Starts at 0, so the first option is preselected before any tap.
     */
    private var selectedPosition = 0

    /**
     * coerceAtMost keeps the index within the list. For example, position 3 with two options reads
     * index 1. The list must not be empty.
     */
    val selectedWithdrawData: WithdrawData
        get() = data[selectedPosition.coerceAtMost(data.size - 1)]

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // cash is shown exactly as the server sent it, with 元 appended; for example "0.3" shows as
        // 0.3元.
        holder.cashTextView.text = "${data[position].cash}元"
        holder.itemView.isSelected = position == selectedPosition
        holder.itemView.setBackgroundResource(
            if (position == selectedPosition) R.drawable.shape_arc_rect_stroke_orange_6dp else R.drawable.shape_arc_rect_stroke_light_blue_6dp
        )
        holder.itemView.setOnClickListener {
            // The whole list is rebound, so the old card loses its highlight and the new one gains
            // it.
            selectedPosition = position
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_withdraw, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cashTextView: TextView = itemView.findViewById(R.id.cashTextView)
    }
}
