/*
 * Shows a list of SIMCard entries as single-choice cards and reuses row views through a ViewHolder
 * kept in each view's tag. A tap records the chosen position and redraws every row so that only
 * that card looks selected. It then writes the choice into the shared clickListener, handled as a
 * SimBindingHelper, and sends the index and subscription id to HeadlessTridentitySDK.
 * clickListener lives in the companion object, so every adapter instance shares it, and it must be
 * set before a tap does more than change the highlight.
 */
package com.elvevio.tridentity.sdk.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.JsonObject
import com.elvevio.tridentity.sdk.R
import com.elvevio.tridentity.sdk.utils.SimBindingHelper
import com.elvevio.tridentity.sdk.utils.SimInfoCallbackAdapter
import com.elvevio.tridentity_headless.HeadlessTridentitySDK
import com.elvevio.tridentity_headless.model.SIMCard
import java.util.Locale

@SuppressLint("ViewHolder")
class SimGridAdapter(
    context: AppCompatActivity,
    private val data: ArrayList<SIMCard>
) : BaseAdapter() {

    private val context: Context = context
    /**
     * -1 means no card is chosen yet, so updateSelection matches no row until the first tap.
     */
    private var selectedPosition = -1

    override fun getCount(): Int = data.size

    override fun getItem(position: Int): Any = data[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = data[position]
        val view: View
        val holder: ViewHolder

        // A view is inflated only when none is recycled; the tag set below is what lets a recycled
        // view's holder be cast back.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.tridentity_sim_layout, parent, false)

            holder = ViewHolder()
            holder.root = view
            holder.textViewOperator = view.findViewById(R.id.textViewOperator)
            holder.textViewOperatorId = view.findViewById(R.id.textViewOperatorId)
            holder.radioButton = view.findViewById(R.id.radioButton)

            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }


        // Click listener for radio button and card
        val clickAction = View.OnClickListener { onItemClick(position, it) }
        // The listener is bound again on every bind because a recycled view may still carry the
        // listener for another position.
        holder.radioButton.setOnClickListener(clickAction)
        holder.root.setOnClickListener(clickAction)

        // Any label containing "Jio" shows as just "Jio"; other labels get their first letter
        // title-cased with Locale.ROOT, so "airtel" becomes "Airtel".
        if (item.label.contains("Jio")) {
            holder.textViewOperator.text = "Jio"
        }
        else
            holder.textViewOperator.text = item.label.replaceFirstChar {
                if (it.isLowerCase()) it.titlecase(
                    Locale.ROOT
                ) else it.toString()
            }
        holder.textViewOperatorId.text = item.displayName.trim()
        // This runs on every bind so that a recycled view does not keep the previous row's
        // selected look.
        holder.updateSelection(position, selectedPosition)

        return view
    }

    private fun onItemClick(position: Int, v: View?) {
        // The position is stored before notifyDataSetChanged so that the redraw already uses it.
        selectedPosition = position
        notifyDataSetChanged()
        // With no listener set, only the highlight changes and nothing is stored or sent.
        val listener = clickListener ?: return
        val subscriptionId = data[position].subscriptionId
        val helper = listener as SimBindingHelper
        helper.subscriptionId = subscriptionId
        // The stored SIM index is the list position, so it depends on the order of data.
        helper.prefsUtil.setSIMIndex(position)
        helper.simSelected = true
        helper.onSimSelected?.invoke()
        val simInfo = JsonObject()
        simInfo.addProperty("simIndex", position)
        simInfo.addProperty("subscriptionId", helper.subscriptionId)
        // SimInfoCallbackAdapter wraps the same helper to handle the result.
        HeadlessTridentitySDK.getInstance()
            .setSimInfo(helper.context, simInfo, SimInfoCallbackAdapter(helper))
    }

    companion object {
        var clickListener: AdapterContract? = null
    }
}
