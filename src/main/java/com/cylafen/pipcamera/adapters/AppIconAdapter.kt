/*
 * Shows a list of app entries as rows and reports taps back to the owner through the onClick
 * callback. Each row's icon comes from a bundled drawable, from a remote URL through Picasso, or
 * from a loading placeholder when neither exists. A long press opens an alert that can lead to the
 * entry's Play Store page. The adapter reads the list it was given on every count and bind, so the
 * owner must notify it after changing that list.
 */
package com.cylafen.pipcamera.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.cylafen.pipcamera.R
import com.cylafen.pipcamera.models.AppIcon
import com.cylafen.pipcamera.utils.Utilities
import com.cylafen.pipcamera.utils.inflate
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.row_app_item.view.*

class AppIconAdapter(private val list : ArrayList<AppIcon>, private val onClick : (apk : AppIcon) -> Unit) : RecyclerView.Adapter<AppIconAdapter.AppIconHolder>() {
    class AppIconHolder(view : View) : RecyclerView.ViewHolder(view){
        fun bind(appIcon : AppIcon, onClick : (apk : AppIcon) -> Unit){

            itemView.tvAppName.text = appIcon.appName
            // An icon of -1 means there is no bundled drawable, so the URL decides; with no URL
            // either, the row shows only the loading drawable and hides the name.
            if(appIcon.icon == -1){
                if (appIcon.iconUrl == null){
                    itemView.ivAppIcon.setImageResource(R.drawable.progress_bar_loading)
                    itemView.tvAppName.visibility = View.GONE
                }else{
                    // Remote images are scaled to 100 by 100 before they are shown.
                    Picasso.get().load(appIcon.iconUrl).resize(100,100).into(itemView.ivAppIcon)
                    itemView.tvAppName.visibility = View.VISIBLE
                    itemView.tvAppName.isSelected = true
                }
            }else{
                itemView.tvAppName.visibility = View.VISIBLE
                itemView.tvAppName.isSelected = true
                with(itemView){
                    ivAppIcon.setImageResource(appIcon.icon)
                }
            }


            // Both listeners are set again on every bind, so a recycled row never keeps the
            // callbacks of the item it showed before.
            itemView.setOnClickListener {
                onClick(appIcon)
            }

            itemView.setOnLongClickListener {
                with(itemView){
                    // Only the positive action does something, opening the entry's Play Store
                    // path; the negative action is empty.
                    Utilities.showIconAlert(context, ivAppIcon.drawable, appIcon.appName, "Download Now","Cancel", appIcon.appDesc, {
                        Utilities.showOnPlayStore(context,appIcon.playStorePath)
                    }) {

                    }
                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // also run.
                true
            }

        }
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = AppIconHolder(
        parent.inflate(R.layout.row_app_item)
    )

    override fun getItemCount() = list.size
    override fun onBindViewHolder(holder: AppIconHolder, position: Int) = holder.bind(list[position],onClick)
}
