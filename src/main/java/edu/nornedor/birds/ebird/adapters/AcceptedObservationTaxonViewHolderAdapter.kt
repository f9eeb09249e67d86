/*
 * Binds a list of observed taxa into rows of an accepted checklist, showing the count, species
 * name, a breeding code badge and icons for details and media. getView inflates a row only when no
 * recycled view is passed in, sizes the count column from largestCount, and caches the row's child
 * views in a ViewHolder kept as the row's tag. Every bind then sets each view's text and
 * visibility again from the taxon, and looks up the breeding code in the database by its ID. Rows
 * with a breeding code or non-empty comments get a click listener that shows a summary in an alert
 * dialog; all other rows have their listener cleared.
 */
package edu.nornedor.birds.ebird.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.raizlabs.android.dbflow.sql.language.Select

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.util.BreedingCodeUtils
import edu.nornedor.birds.ebird.util.MaterialDialogUtils
import edu.nornedor.birds.ebird.util.Utils
import edu.nornedor.birds.ebirdcore.models.BreedingCode
import edu.nornedor.birds.ebirdcore.models.`BreedingCode$Table`
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon
import edu.nornedor.birds.ebirdcore.util.EBirdUtils

import java.util.HashMap
import java.util.Locale

class AcceptedObservationTaxonViewHolderAdapter(context: Activity, var largestCount: Int, val taxa: List<ObservationTaxon>) : ArrayAdapter<ObservationTaxon>(context, largestCount, taxa) {

    /**
     * Holds the comments of the taxon most recently bound by getView; it is overwritten on each
     * bind before the checks that read it.
     */
    private var comments: String? = null
    /**
     * Map from breeding code ID to the label shown in the Hebrew locale, loaded once when the
     * adapter is built.
     */
    private val hebrew: HashMap<String, String>
    val activity: Activity

    init {
        activity = context
        hebrew = BreedingCodeUtils.getHebrewCodes()
    }

    /**
     * Count and items come straight from the taxa list given to the constructor.
     */
    override fun getCount(): Int {
        return this.taxa.size
    }

    override fun getItem(position: Int): ObservationTaxon {
        return this.taxa.get(position)
    }

    /**
     * The ID is the row position, so IDs are not stable if the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    /**
     * Recycled rows keep state from an earlier taxon, so every view whose text, visibility or
     * listener differs between taxa is set again below on each call.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val taxon = this.taxa[position]
        var holder: ViewHolder
        val rowView: View
        if (convertView == null) {

            holder = ViewHolder()
            rowView = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.list_row_accepted_checklist_item, parent, false)
            holder.textViewCount = rowView.findViewById(R.id.textview_count)

            // The width is set only when a row is inflated, so a later change to largestCount
            // affects only rows inflated after it.
            val holderCount = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)

            //Define some metrics for the number of pixels on the different screens of the device
            val metrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(metrics)

            // The width grows with the digits of the largest count. For example, 12345 passes the
            // 9999 check and gets 62dp, 100000 gets 72dp, and 999 gets 52dp.
            if (largestCount > 99999) {
                holderCount.width = Utils.convertDpToPx(72, metrics)
            } else if (largestCount > 9999) {
                holderCount.width = Utils.convertDpToPx(62, metrics)
            } else {
                holderCount.width = Utils.convertDpToPx(52, metrics)
            }

            holder.textViewCount.layoutParams = holderCount
            holder.textViewSpeciesName = rowView.findViewById(R.id.textview_species_name)
            holder.breedingCodeView = rowView.findViewById(R.id.textview_accepted_breeding_code)
            holder.imageForComment = rowView.findViewById(R.id.imageview_accepted_comment)
            holder.acceptedSpeciesHolder = rowView.findViewById(R.id.accepted_species_holder)
            holder.holderBreedingCode = rowView.findViewById(R.id.holder_breedingcode)

            holder.imageForPhoto = rowView.findViewById(R.id.acceptedMediaPhoto)
            holder.imageForVideo = rowView.findViewById(R.id.acceptedMediaVideo)
            holder.imageForAudio = rowView.findViewById(R.id.acceptedMediaAudio)

            // Storing the holder as the tag lets a recycled row reach its views without another
            // findViewById.
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = convertView.tag as ViewHolder
        }

        holder.textViewCount.text = EBirdUtils.stringCount(taxon.count)
        // Typeface, gravity and padding are reset on every bind, so a recycled row always starts
        // from these values.
        holder.textViewSpeciesName.setTypeface(null, Typeface.NORMAL)
        //start aligned, vertically centered
        holder.textViewSpeciesName.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        holder.textViewSpeciesName.setPadding(0, 0, 0, 0)
        holder.textViewSpeciesName.text = taxon.speciesName

        val breedingCode = taxon.breedingCode
        this.comments = taxon.comments

        // A missing code, an empty code and the literal text "null" all count as no breeding code.
        if (breedingCode != null && breedingCode.length > 0 && breedingCode != "null") {
            // Fetches the single BreedingCode row whose breedCodeID matches the taxon's code.
            val breedingCodes = Select().from(BreedingCode::class.java).where(`BreedingCode$Table`.breedCodeID.eq(breedingCode)).querySingle()

            val countryAbbrev = Locale.getDefault().isO3Country
            var theBreedingCode:String?

            // If the user is from Israel, we'll use the Hebrew HashMap
            if (countryAbbrev != "ISR") {
                // Takes the first two characters of the code's name and trims whitespace and
                // control characters from them. For example, a name starting with "F " gives "F".
                theBreedingCode = breedingCodes.name.substring(0, 2).trim { it <= ' ' }
            } else {
                // Keyed by breedCodeID, not by name, unlike the branch above.
                theBreedingCode = hebrew[breedingCodes.breedCodeID]
            }

            holder.breedingCodeView.text = theBreedingCode

            // The badge colour is chosen from the code's displayOrder.
            BreedingCodeUtils.setBreedingCodeColour(activity, breedingCodes.displayOrder, holder.breedingCodeView)

            holder.holderBreedingCode.visibility = View.VISIBLE

        } else {
            holder.breedingCodeView.text = ""
            // GONE hides the whole breeding code holder, so it takes no space in the row.
            holder.holderBreedingCode.visibility = View.GONE
        }

        //Checking if there are any "Details" attached
        if (comments != null) {
            if (comments!!.length != 0) {
                holder.imageForComment.visibility = View.VISIBLE
            } else {
                holder.imageForComment.visibility = View.GONE
            }
        } else {
            holder.imageForComment.visibility = View.GONE
        }

        //Check if there are any media related to this observation and show the appropriate icons
        if (taxon.hasCombinedMediaCount() > 0) {
            if (taxon.getPhotoCount() > 0) {
                holder.imageForPhoto.visibility = View.VISIBLE
            } else {
                holder.imageForPhoto.visibility = View.GONE
            }

            if (taxon.getVideoCount() > 0) {
                holder.imageForVideo.visibility = View.VISIBLE
            } else {
                holder.imageForVideo.visibility = View.GONE
            }

            if (taxon.getAudioCount() > 0) {
                holder.imageForAudio.visibility = View.VISIBLE
            } else {
                holder.imageForAudio.visibility = View.GONE
            }

        } else {
            holder.imageForPhoto.visibility = View.GONE
            holder.imageForVideo.visibility = View.GONE
            holder.imageForAudio.visibility = View.GONE

        }

        //If there are details to show, show them all in a pop up
        if ((breedingCode != null && breedingCode.length > 0 && breedingCode != "null") || (comments != null && comments!!.length > 0)) {
            holder.acceptedSpeciesHolder.setOnClickListener {

                val alertDetails = StringBuilder()

                var number = EBirdUtils.stringCount(taxon.count)
                // A count that renders as "X" is shown in the dialog as the uncountable string
                // instead.
                if (number == "X") {
                    number = activity.resources.getString(R.string.uncountable)
                }
                alertDetails.append(
                        activity.resources.getString(R.string.number_observed) +
                                ": " + number)

                if (taxon.breedingCode != null && taxon.breedingCode.length > 0 && taxon.breedingCode != "null") {
                    val bBreedingCode = Select().from(BreedingCode::class.java)
                            .where(`BreedingCode$Table`.breedCodeID.eq(taxon.breedingCode))
                            .querySingle()

                    // trimIndent drops the blank first and last lines and the four-space indent.
                    // This appends "\n\n" followed by the label, so a blank line separates it from
                    // the count line.
                    alertDetails.append(("\n" +
                            "    \n" +
                            "    \n" +
                            "    " +
                            activity.resources.getString(R.string.breeding_code) +
                            ": " + bBreedingCode.name + "\n" +
                            "    ").trimIndent())
                }
                if (taxon.comments != null && taxon.comments.length > 0) {
                    alertDetails.append(("\n" +
                            "    \n" +
                            "    \n" +
                            "    " +
                            activity.resources.getString(R.string.details) +
                            ": " + taxon.comments + "\n" +
                            "    ").trimIndent())
                }
                MaterialDialogUtils.materialAlert(activity, taxon.speciesName, alertDetails.toString())
            }
        } else {
            // Clearing the listener stops a recycled row from keeping the popup of the taxon it
            // showed before.
            holder.acceptedSpeciesHolder.setOnClickListener(null)
        }
        return rowView
    }

    /**
     * Its fields are assigned only in the inflate branch of getView. Later binds reach them
     * through the row's tag.
     */
    private class ViewHolder {
        lateinit var imageForPhoto: ImageView
        lateinit var imageForVideo: ImageView
        lateinit var imageForAudio: ImageView
        lateinit var textViewCount: TextView
        lateinit var textViewSpeciesName: TextView
        lateinit var breedingCodeView: TextView
        lateinit var imageForComment: ImageView
        lateinit var acceptedSpeciesHolder: LinearLayout
        lateinit var holderBreedingCode: LinearLayout

    }

}
