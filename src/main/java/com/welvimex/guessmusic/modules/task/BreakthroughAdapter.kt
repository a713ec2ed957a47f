/*
 * Shows a row of level checkpoints from a BreakthroughData list, giving each item an equal share
 * of recyclerViewWidth, so that field must be set before views are created. Binding picks the
 * icon, label and connector line from each item's status: 0 is passed, 1 is current, and any other
 * value is upcoming. The last position is drawn as the gift or boss item. One shared ValueAnimator
 * bobs a single bubble label. Whichever bound item last calls startAnimation owns it, and
 * cancelAnimation hides that bubble and releases the animator. Clicks go to listener with the
 * bound position.
 */
package com.welvimex.guessmusic.modules.task

import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.healthbox.cnframework.HBApplication
import com.healthbox.cnframework.utils.HBDisplayUtil
import com.welvimex.guessmusic.R
import com.welvimex.guessmusic.common.OnItemClickListener

class BreakthroughAdapter(val data: List<BreakthroughData>) : RecyclerView.Adapter<BreakthroughAdapter.ViewHolder>() {

    /**
     * Receives item clicks together with the position captured at bind time.
     */
    var listener:OnItemClickListener? = null
    /**
     * Pixel width split among items in onCreateViewHolder; if left at 0, every item gets width 0.
     */
    var recyclerViewWidth = 0
    /**
     * One animator for the whole list, so only the most recently bound bubble moves.
     */
    private var bubbleAnimator: ValueAnimator? = null

    /**
     * The bubble the animator moves; it is replaced each time a current item or an unpassed last
     * item is bound.
     */
    private var animBubbleView: View? = null

    /**
     * Moves translationY between 0 and 2dp, reversing every 800 ms without end.
     */
    private fun startAnimation() {
        // A second call cancels the earlier animator before it replaces the field.
        bubbleAnimator?.cancel()
        bubbleAnimator = ValueAnimator.ofFloat(0f, HBDisplayUtil.dp2Px(HBApplication.context, 2f))
        bubbleAnimator?.repeatCount = ValueAnimator.INFINITE
        bubbleAnimator?.repeatMode = ValueAnimator.REVERSE
        bubbleAnimator?.duration = 800
        bubbleAnimator?.addUpdateListener {
            // The field is read on each frame, so the target is whichever bubble animBubbleView
            // points to at that moment.
            animBubbleView?.translationY = it.animatedValue as Float
        }
        bubbleAnimator?.start()
    }

    /**
     * Hides the bubble and stops the animator. Clearing both fields lets a later bind start fresh.
     */
    fun cancelAnimation() {
        animBubbleView?.visibility = View.INVISIBLE
        animBubbleView = null
        bubbleAnimator?.cancel()
        bubbleAnimator = null
    }

    override fun getItemCount(): Int = data.size

    /**
     * Views are reused, so each branch sets the backgrounds, texts and visibility it relies on.
     */
    override fun onBindViewHolder(holder: BreakthroughAdapter.ViewHolder, position: Int) {
        val breakthroughData = data[position]
        holder.itemView.setOnClickListener {
            if (position != -1) {
                listener?.onClick(it, position)
            }
        }
        // Hidden by default so a recycled view does not keep an old bubble; only the branches
        // below turn it back on.
        holder.bubble.visibility = View.INVISIBLE
        // The last item has no line to its right.
        if (position == data.size - 1) {
            holder.rightLineView.visibility = View.INVISIBLE
        } else {
            holder.rightLineView.visibility = View.VISIBLE
        }
        when(breakthroughData.status) {
            // Passed level: the last item shows an opened gift, and the others show collected
            // coins with an orange connector.
            0-> {
                if (position == data.size - 1) {
                    holder.breakthroughTextView.setBackgroundResource(R.drawable.ic_check_gift_opened)
                } else {
                    holder.breakthroughTextView.setBackgroundResource(R.drawable.ic_check_coins_got)
                    holder.breakthroughTextView.text = ""
                    holder.rightLineView.setBackgroundResource(R.drawable.shape_arc_rect_orange_2dp)
                }
                holder.breakthroughDescTextView.text = "已过关"
                holder.breakthroughDescTextView.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_666666))
            }
            // Current level: the bubble shows the reward, e.g. coins 50 gives "+50", and starts
            // bobbing.
            1-> {
                holder.bubble.visibility = View.VISIBLE
                holder.bubble.text = "+${breakthroughData.coins}"
                // Takes over the shared animator from any bubble bound earlier.
                animBubbleView = holder.bubble
                startAnimation()


                holder.breakthroughTextView.setBackgroundResource(R.drawable.ic_check_video)
                holder.breakthroughTextView.text = ""
                holder.rightLineView.setBackgroundResource(R.drawable.shape_arc_rect_purple_2dp)
                holder.breakthroughDescTextView.text = "当前关卡"
                holder.breakthroughDescTextView.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_333333))
            }
            else -> {
                if (position == data.size - 1) {
                    holder.bubble.visibility = View.VISIBLE
                    holder.bubble.text = "惊喜大礼"
                    animBubbleView = holder.bubble
                    startAnimation()

                    holder.breakthroughTextView.setBackgroundResource(R.drawable.ic_check_gift)
                    holder.breakthroughTextView.text = ""
                    holder.breakthroughDescTextView.text = "BOSS战"
                    holder.breakthroughDescTextView.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_333333))
                } else {
                    holder.breakthroughTextView.setBackgroundResource(R.drawable.ic_check_coins_can_get)
                    holder.breakthroughTextView.text = breakthroughData.coins.toString()
                    holder.rightLineView.setBackgroundResource(R.drawable.shape_arc_rect_purple_2dp)
                    holder.breakthroughDescTextView.text = "第${breakthroughData.checkPoint}关"
                    holder.breakthroughDescTextView.setTextColor(HBApplication.context.resources.getColor(R.color.text_color_333333))
                }

            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_breakthrough, parent, false)

        // Each item takes an equal share of the list width
        v.layoutParams = LinearLayout.LayoutParams(recyclerViewWidth / data.size, LinearLayout.LayoutParams.MATCH_PARENT)

        return ViewHolder(v)
    }

    /**
     * Caches the item's child views so binding skips repeated lookups.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bubble: TextView = itemView.findViewById(R.id.bubble)
        val breakthroughTextView: TextView = itemView.findViewById(R.id.breakthroughTextView)
        val rightLineView: View = itemView.findViewById(R.id.rightLineView)
        /**
         * The description label is looked up by the layout's signDescTextView id.
         */
        val breakthroughDescTextView: TextView = itemView.findViewById(R.id.signDescTextView)
    }
}
