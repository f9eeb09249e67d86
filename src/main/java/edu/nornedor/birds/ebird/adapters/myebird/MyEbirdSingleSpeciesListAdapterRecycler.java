package edu.nornedor.birds.ebird.adapters.myebird;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.comparators.myebird.AscendingDateComparator;
import edu.nornedor.birds.ebird.comparators.myebird.DescendingDateComparator;
import edu.nornedor.birds.ebird.comparators.myebird.LocationComparator;
import edu.nornedor.birds.ebird.comparators.myebird.StateComparator;
import edu.nornedor.birds.ebird.myebird.LifeListSpecies;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Basic recycler adapter for displaying a species list. The <code>speciesList</code> to be displayed is defined
 * in the constructor call to this adapter. Helper methods are provided to sort the <code>speciesList</code> based
 * on different criteria, such as date, location and region, as well as a way to filter the list.
 */
public class MyEbirdSingleSpeciesListAdapterRecycler extends RecyclerView.Adapter<MyEbirdSingleSpeciesListAdapterRecycler.MyViewHolder> {

	private List<LifeListSpecies> speciesList = null;
	private SimpleDateFormat lifeListDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private boolean showLocAndDateDetails = true;
	private String sortOrder = "dateLastSeen";   // What field to sort the list by
	private DatabaseWrapper db = EBirdDatabase.getDatabase();
	private Activity activity;
	private List<LifeListSpecies> arraylist;  // Unfiltered copy of the list, used when filtering

	public class MyViewHolder extends RecyclerView.ViewHolder {
		public TextView speciesNumber;  // Number of the entry
		public TextView speciesName;
		public TextView speciesLocation;  // Location where species was seen
		public TextView date;  // Date species was observed
		public ImageView exoticIcon;  // Icon that indicates to the user that the species is an exotic
		public ImageView chevronEnd;    // Chevron displayed at the end of species row

		public MyViewHolder(View view) {
			super(view);
			speciesNumber = (TextView) view.findViewById(R.id.myebird_item_species_number);
			speciesName = (TextView) view.findViewById(R.id.myebird_item_species_name);
			speciesLocation = (TextView) view.findViewById(R.id.myebird_item_location);
			date = (TextView) view.findViewById(R.id.myebird_item_date);
			exoticIcon = (ImageView) view.findViewById(R.id.myebird_exotics_info);
			chevronEnd = (ImageView) view.findViewById(R.id.chevronEnd);
		}
	}


	/**
	 * Keeps the caller's list as speciesList and takes a separate copy as the unfiltered source.
	 * Entries the caller adds to its list later are not in the copy and are dropped by the next
	 * filterData call.
	 */
	public MyEbirdSingleSpeciesListAdapterRecycler(Activity activity, List<LifeListSpecies> speciesList) {
		this.activity = activity;
		this.speciesList = speciesList;
		this.arraylist = new ArrayList<>();
		this.arraylist.addAll(speciesList);
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.myebird_species_list_item, parent, false);
		return new MyViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
		// Reads the position from the holder, not the position argument, so the row number shown
		// is the row's current place in speciesList. For example, position 0 shows as number 1.
		LifeListSpecies species = speciesList.get(holder.getAdapterPosition());  // Get the species object to display at this position
		int number = holder.getAdapterPosition() + 1;  // More human friendly numbering 1-n instead of 0-n
		// The name shown in the species name field is the location's name, not a species name.
		String name = species.getLoc().getName();  // Name shown in the species name field

		// Hide the chevron
		holder.chevronEnd.setVisibility(View.GONE);
		holder.speciesName.setVisibility(View.VISIBLE);
		holder.speciesName.setText(name);
		LinearLayout.LayoutParams layoutParams;
		layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		holder.speciesLocation.setVisibility(View.VISIBLE);
		holder.date.setVisibility(View.VISIBLE);
		holder.speciesNumber.setVisibility(View.VISIBLE);
		holder.exoticIcon.setVisibility(View.GONE);
		holder.speciesName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		holder.speciesName.setAllCaps(false);
		layoutParams.setMargins(0, Utils.convertDpToPx(8, holder.speciesName.getResources().getDisplayMetrics()), 0, 0);
		holder.speciesName.setLayoutParams(layoutParams);

		// Set the species number
		holder.speciesNumber.setText(String.valueOf(number));

		// Set the species location
		holder.speciesLocation.setText(species.getLoc().getTwoLineHierarchicalName(false));

		// Parsing is strict, so "2021-13-40" throws instead of rolling over into a later month. On
		// a ParseException the date text is cleared, so a recycled row shows no date.
		lifeListDateFormat.setLenient(false);
		try {
			Date testDate = lifeListDateFormat.parse(species.getObsDt());
			String testDateString = EBirdUtils.submissionDateToDateString(testDate);
			holder.date.setText(testDateString);
		} catch (ParseException e) {
			holder.date.setText("");
			e.printStackTrace();
		}

		if (showLocAndDateDetails) {
			holder.date.setVisibility(View.VISIBLE);
			holder.speciesLocation.setVisibility(View.VISIBLE);
		}
		else {
			holder.date.setVisibility(View.GONE);
			holder.speciesLocation.setVisibility(View.GONE);
		}

		// The cast holds only when the adapter was built with a MyEbirdExoticsActivity. With any
		// other Activity, a click throws ClassCastException. The icon is set to GONE above, so
		// this listener fires only if something else makes the icon visible.
		holder.exoticIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MyEbirdExoticsActivity)activity).showIconLegend();
			}
		});
	}

	/* Returns the number of items in the data list to be displayed */
	@Override
	public int getItemCount() {
		return speciesList.size();
	}


	/** Toggle whether the location and date View elements are shown */
	public void hideDetails() {
		// Flips the flag rather than hiding. Calling it twice shows the details again. Rows
		// already on screen keep their old state until they are bound again.
		this.showLocAndDateDetails = !this.showLocAndDateDetails;
	}


	/** Check if the details regarding the location and date entry were made are showing or not */
	public boolean detailsShowing() {
		return showLocAndDateDetails;
	}


	/** Set the sort order to sort by */
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getSortOrder() {
		return sortOrder;
	}



	// Filter the list to the entries whose location contains the value passed to the method
	public void filterData(String query) {
		// Filtering works on speciesList in place, so the list given to the constructor is changed
		// too. The unfiltered arraylist is never changed, so clearing the query restores every
		// entry from the constructor in their original order. Any sort applied before is lost.
		query = query.toLowerCase(Locale.getDefault());
		this.speciesList.clear();
		if (query.length() == 0) {
			this.speciesList.addAll(arraylist);
		} else {
			for (LifeListSpecies species : this.arraylist) {
				String location = species.getLoc().getHierarchicalName();
				// This test is never true inside the else branch. Each entry is matched by a
				// case-insensitive substring test on its hierarchical location name.
				if (query.length() == 0) {
					this.speciesList.add(species);
				} else if (location.toLowerCase(Locale.getDefault())
						.contains(query)) {
					this.speciesList.add(species);
				}
			}
		}
		notifyDataSetChanged();
	}



	// Sorting methods for the species list

	public void sortDate(boolean increasing) {
		// The comparators get the adapter's own date format. They see the non-lenient setting only
		// after the first row has been bound.
		if (increasing)
			Collections.sort(speciesList, new AscendingDateComparator(lifeListDateFormat));
		else
			Collections.sort(speciesList, new DescendingDateComparator(lifeListDateFormat));
		notifyDataSetChanged();
	}

	public void sortLocation() {
		Collections.sort(speciesList, new LocationComparator());
		notifyDataSetChanged();
	}

	public void sortRegion() {
		Collections.sort(speciesList, new StateComparator());
		notifyDataSetChanged();
	}

}
