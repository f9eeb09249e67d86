/*
 * Builds the about screen from its layout, making links in the legal text clickable and letting a
 * tap on a hidden image open SecretStatsActivity.
 */
package edu.nornedor.birds.ebird.fragments

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.Fragment

import edu.nornedor.birds.ebird.R
import edu.nornedor.birds.ebird.activities.SecretStatsActivity
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil

class AboutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        val v = inflater.inflate(R.layout.fragment_about, container, false)
        EdgeToEdgeUtil.padBottomBar(v.findViewById<ScrollView>(R.id.scrollView))
        // The cast throws if the layout's view with this id is not a TextView.
        val tvLegal = v.findViewById<View>(R.id.aboutFullTextView) as TextView
        val easterEgg = v.findViewById<View>(R.id.easterEgg_1) as ImageView
        // Each tap starts a new SecretStatsActivity from the host activity.
        easterEgg.setOnClickListener {
            val intent = Intent(activity, SecretStatsActivity::class.java)
            activity?.startActivity(intent)
        }
        tvLegal.movementMethod = LinkMovementMethod.getInstance() // allow link clicking in the text
        return v
    }
}
