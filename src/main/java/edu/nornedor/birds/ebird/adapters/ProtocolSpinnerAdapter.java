/*
 * Builds the drop-down rows of a protocol spinner, one row per protocol model. The row count comes
 * from the protocol list, while getItem reads a separate keyword list that is also handed to the
 * base adapter. Protocols whose principal is -1 appear as plain rows: the first in white, any
 * later one disabled on a divider-colored background. Other protocols get a green name and an info
 * icon that opens an HTML dialog with the description. The caller records the current selection
 * through assignPreviousPosition, and getDropDownView uses it to swallow clicks on that row's
 * name.
 */
package edu.nornedor.birds.ebird.adapters;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.SubmissionReviewFragment;
import edu.nornedor.birds.ebird.models.ProtocolSpinnerModel;
import edu.nornedor.birds.ebird.util.HtmlDialogUtils;

import java.util.ArrayList;

public class ProtocolSpinnerAdapter extends ArrayAdapter {
	
	private ArrayList<String> names;
	private Activity context;
	private ArrayList<ProtocolSpinnerModel> protocols;
	/**
	 * Starts at 0 until assignPreviousPosition is called, so row 0 counts as selected by default.
	 */
	private int previousSelection;
	private SubmissionReviewFragment srf;
	/**
	 * Captured once from the first inflated row, so recycled rows that were turned green can get
	 * their original colors back.
	 */
	private ColorStateList defaultNameColors;
	
	
	public ProtocolSpinnerAdapter(Activity context, int textViewResourceId,
			ArrayList<ProtocolSpinnerModel> protocols, ArrayList keywords, SubmissionReviewFragment srf) {
		super(context, textViewResourceId, keywords);
		this.names = keywords;
		this.context = context;
		this.protocols = protocols;	
		this.srf = srf;
	}

	
	@Override
	public int getCount(){
		// Because getItem indexes names with these positions, names must hold at least as many
		// entries as protocols.
		return protocols.size();
	}

	@Override
	public String getItem(int position){
		return names.get(position);
	}

	@Override
	public long getItemId(int position){
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
        return 1;
    }
	
	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null) {
			convertView = context.getLayoutInflater().inflate(R.layout.protocol_spinner, parent, false);
			if(defaultNameColors == null) {
				defaultNameColors = ((TextView) convertView.findViewById(R.id.protocol_name)).getTextColors();
			}
		}
		
		final ProtocolSpinnerModel protocol = this.protocols.get(position);

		ImageView protocolInfoIcon = (ImageView) convertView.findViewById(R.id.protocol_info_icon);
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.protocol_info_icon_container);
		TextView protocolNameView = (TextView) convertView.findViewById(R.id.protocol_name);
		protocolNameView.setText(protocol.getProtocolName());
		TextView leftFiller = (TextView) convertView.findViewById(R.id.left_filler);
		
		// Enabled state is reset on every bind because a recycled row may have been disabled for
		// an earlier position.
		convertView.setEnabled(true);
		convertView.setClickable(false);
		// For example, a principal -1 model at position 3 is disabled and shaded, while one at
		// position 0 stays enabled and white.
		if(protocol.getPrincipal() == -1) {
			protocolNameView.setTextColor(defaultNameColors);
			layout.setVisibility(View.GONE);
			leftFiller.setVisibility(View.GONE);
			if(position != 0) {
				convertView.setEnabled(false);
				convertView.setOnClickListener(null);
				convertView.setBackgroundColor(context.getResources().getColor(R.color.default_divider_color_light));
			} else { 
				convertView.setBackgroundColor(context.getResources().getColor(R.color.bpWhite));				
			}
		} else {
			layout.setVisibility(View.VISIBLE);
			leftFiller.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(context.getResources().getColor(R.color.bpWhite));
			protocolNameView.setTextColor(context.getResources().getColor(R.color.ebird_green));

		}
		
		// Rebound on every call so a recycled row never opens the previous protocol's description.
		layout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				HtmlDialogUtils.htmlInfoDialog(context, protocol.getProtocolName(), protocol.getpDesc());
			}
		});
		
		if(previousSelection == position){
			// Consume clicks on the name of the current selection
			protocolNameView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
				}
			});
		} else {
			// Clears the consuming listener that a recycled row may still carry from the selected
			// position, so the name stops eating taps.
			protocolNameView.setOnClickListener(null);
			protocolNameView.setClickable(false);
		}

		return convertView;
	}
	
	public void assignPreviousPosition(int position){
		previousSelection = position;
	}

}
