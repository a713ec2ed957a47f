/*
 * Lists daily tasks, and for each one shows an icon from getTaskId, a progress bar, a reward and
 * an action label chosen by status. A task that is done or waiting, with nonzero seconds, shows a
 * minutes:seconds countdown. That countdown runs on a CountDownTimer stored in the action view's
 * tag. The view is also tracked in countDownActionTextViews so cancelCountDowns can stop every
 * running timer. When a countdown ends it posts RefreshTaskEvent on the default EventBus, and
 * rebinding a view cancels its previous timer first.
 */
package com.welvimex.guessmusic.modules.task

import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.common.OnItemClickListener
import com.welvimex.guessmusic.common.RefreshTaskEvent

import org.greenrobot.eventbus.EventBus

class DailyTaskAdapter(val data: List<DailyTaskData>) : RecyclerView.Adapter<DailyTaskAdapter.NormalViewHolder>() {

    /**
     * Receives clicks on a task's action label with the bound position.
     */
    var listener:OnItemClickListener? = null
    /**
     * Action views whose binding started a timer; a view is removed on each rebind and added back
     * only when a new timer starts.
     */
    private var countDownActionTextViews = mutableSetOf<TextView>()

    override fun getItemCount(): Int = data.size

    /**
     * Stops the running countdowns, for when the list's view is gone.
     */
    fun cancelCountDowns() {
        // Timers are found through each view's tag; a cancelled CountDownTimer does not call
        // onFinish, so no refresh event is posted.
        countDownActionTextViews.forEach { (it.tag as? CountDownTimer)?.cancel() }
    }

    override fun onBindViewHolder(holder: DailyTaskAdapter.NormalViewHolder, position: Int) {
        val dailyTaskData = data[position]
        // Only the action label is clickable, not the whole row.
        holder.taskActionTextView.setOnClickListener {
            if (position != -1) {
                listener?.onClick(it, position)
            }
        }
        val taskEnum = getTaskId(dailyTaskData.taskId)
        // The task id is mapped through getTaskId, and the result's drawableId supplies the icon.
        holder.taskImageView.setImageResource(taskEnum.drawableId)
        holder.taskNameTextView.text = dailyTaskData.title
        // Percentage done, e.g. 3 of 5 gives 60; toFloat avoids integer division rounding to 0.
        holder.taskProgressBar.progress = (dailyTaskData.downMusicNum.toFloat()/dailyTaskData.upMusicNum*100).toInt()
        holder.taskProgressTextView.text = "${dailyTaskData.downMusicNum}/${dailyTaskData.upMusicNum}"
        // rewardType 1 shows coins as plain text; every other type shows the money icon with a
        // yuan suffix.
        if (dailyTaskData.rewardType == 1) {
            holder.rewardImageView.setImageResource(R.drawable.ic_me_coins)
            holder.rewardTextView.text = dailyTaskData.reward
        } else {
            holder.rewardImageView.setImageResource(R.drawable.ic_money)
            holder.rewardTextView.text = dailyTaskData.reward+"元"
        }


        // Dropped first, then added again below only if this binding starts a timer.
        countDownActionTextViews.remove(holder.taskActionTextView)

        // Stop a countdown left over from an earlier binding of this view
        if (holder.taskActionTextView.tag != null) {
            val countDownTimer = holder.taskActionTextView.tag as? CountDownTimer
            countDownTimer?.cancel()
        }

        when(dailyTaskData.status) {
            TaskStatus.TODO.value -> {
                holder.taskActionTextView.text = "去完成"
                holder.taskActionTextView.setBackgroundResource(R.drawable.shape_arc_rect_stroke_purple_6dp)
            }
            TaskStatus.CAN_GET.value -> {
                holder.taskActionTextView.text = "领取奖励"
                holder.taskActionTextView.setBackgroundResource(R.drawable.shape_arc_rect_stroke_purple_6dp)
            }
            TaskStatus.DONE.value, TaskStatus.WAITING_TODO.value -> {
                holder.taskActionTextView.setBackgroundResource(R.drawable.shape_arc_rect_stroke_light_blue_6dp)
                // Zero seconds shows the claimed label and starts no timer.
                if (dailyTaskData.seconds == 0) {
                    holder.taskActionTextView.text = "已领取"
                } else {
                    countDownActionTextViews.add(holder.taskActionTextView)


                    // Ticks once per second; e.g. seconds 125 first shows 2:05.
                    val countDownTimer = object : CountDownTimer(dailyTaskData.seconds * 1000L, 1000) {
                        override fun onFinish() {
                            // Asks other code to reload the tasks once the wait is over.
                            EventBus.getDefault().post(RefreshTaskEvent())
                        }

                        override fun onTick(millisUntilFinished: Long) {
                            // Seconds below 10 get a leading 0, e.g. 65000 ms shows 1:05.
                            val s = millisUntilFinished / 1000 % 60
                            holder.taskActionTextView.text = "${millisUntilFinished / 60000}:${if (s < 10) 0 else ""}${s}"
                        }
                    }
                    countDownTimer.start()
                    // Stored in the tag so a later rebind or cancelCountDowns can find and cancel
                    // it.
                    holder.taskActionTextView.tag = countDownTimer

                }
            }

        }

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NormalViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_daily_task, parent, false)

        return NormalViewHolder(v)
    }

    class NormalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val taskImageView: ImageView = itemView.findViewById(R.id.taskImageView)
        val taskNameTextView: TextView = itemView.findViewById(R.id.taskNameTextView)
        val taskProgressBar: ProgressBar = itemView.findViewById(R.id.taskProgressBar)
        val taskProgressTextView: TextView = itemView.findViewById(R.id.taskProgressTextView)
        val rewardImageView: ImageView = itemView.findViewById(R.id.rewardImageView)
        val rewardTextView: TextView = itemView.findViewById(R.id.rewardTextView)
        val taskActionTextView: TextView = itemView.findViewById(R.id.taskActionTextView)
    }
}
