/*
 * Builds a bar chart of yearly or monthly species totals from a JSON list of trend records and
 * shows it in a RecyclerView. The constructor parses the response once into a list and finds the
 * all-time maximum end-of-year and end-of-month counts. It also sets how many rows to show from
 * the screen height. Each bound row then draws a bar whose segment weights compare the row's
 * totals with that maximum. The first row, when it is the current year, is highlighted and its
 * number opens a species list fragment for the region chosen in the activity's preferences.
 */
package edu.nornedor.birds.ebird.adapters.myebird;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdSpeciesListFragment;
import edu.nornedor.birds.ebird.myebird.Trends;
import edu.nornedor.birds.ebird.util.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

public class MyEbirdBarStatsAdapterRecycler extends RecyclerView.Adapter<MyEbirdBarStatsAdapterRecycler.MyViewHolder> {

    /**
     * Window metrics, read once at construction; only the height in dp is kept.
     */
    private DisplayMetrics displayMetrics;
    private float dpScreenHeight;
    /**
     * Number of rows reported to the RecyclerView: the screen-based default capped at the number
     * of parsed trends, or all of them after setSizeToFull(true).
     */
    private int sizeToShow;

    private FragmentActivity activity;
    /**
     * True for the year chart and false for the month chart; it picks which trend fields and which
     * maximum each bar uses, and which event a click logs.
     */
    private boolean years;
    private String response;

    private List<Trends> trends = null;
    private Calendar today;

    private ObjectMapper objectMapper;

    private int maxYear;

    /**
     * Region used when the saved target level is 4. Both stay null if the constructor gets a null
     * level4Name.
     */
    private String level4Name, level4Code;

    private SharedPreferences prefs;
    /**
     * Copied from the activity once at construction, so a later change in the activity is not seen
     * by this adapter.
     */
    private boolean clickEnabled;

    private SimpleDateFormat reducedDateFormat = new SimpleDateFormat("MMM dd");

    /**
     * Largest end-of-year and end-of-month counts over all trends, the common scale for every bar.
     * Both start at 0, so an empty or failed response leaves them at 0.
     */
    private int maxYearSpeciesValue, maxMonthSpeciesValue = 0;

    /**
     * Holds the row container, which setBar searches for the bar parts, and the label that shows
     * the year.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linearLayout;
        public TextView yearLabel;

        public MyViewHolder(View view) {
            super(view);

            linearLayout = (LinearLayout) view.findViewById(R.id.yearRow);
            yearLabel = (TextView) view.findViewById(R.id.yearLabel);

        }
    }


    /**
     * Expects the activity to be a MyEbirdExoticsActivity, because coreDataHandler casts it to
     * read clickEnabled. All parsing and sizing happens here, before any row is bound.
     */
    public MyEbirdBarStatsAdapterRecycler(FragmentActivity activity, boolean years, String response, String level4Name, String level4Code) {

        this.activity = activity;
        this.years = years;
        this.response = response;

        // Activity-private preferences; startSpeciesListView reads the target level and region
        // codes from them.
        prefs = activity.getPreferences(Context.MODE_PRIVATE);

        if(level4Name != null) {
            this.level4Name = level4Name;
            this.level4Code = level4Code;
        }

        coreDataHandler();
    }

    /**
     * Parses the response, computes the two all-time maxima and sets the starting row count. The
     * maxima must be final before any bind, since every bar is scaled by them.
     */
    private void coreDataHandler() {

        //Determine Screen size
        displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Converts pixels to dp so the height threshold works the same across screen densities.
        dpScreenHeight = displayMetrics.heightPixels / displayMetrics.density;

        clickEnabled = ((MyEbirdExoticsActivity)activity).clickEnabled;

        //Get "today";
        today = Calendar.getInstance();
        maxYear = today.get(Calendar.YEAR);

        //Deserialize JSON into POJO
        if(response.length() > 0) {
            try {
                objectMapper = new ObjectMapper();
                // Turns off failing on unknown properties, so JSON fields that Trends lacks are
                // skipped instead of failing the whole parse.
                objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                TypeFactory typeFactory = objectMapper.getTypeFactory();
                trends = objectMapper.readValue(response, typeFactory.constructCollectionType(List.class, Trends.class));
            } catch (IOException ioe) {
                // A parse failure is only printed; trends stays null and is then replaced by an
                // empty list, so the chart shows no rows.
                ioe.printStackTrace();
            }
        }

        TreeMap<Integer, Trends> tmpMap = new TreeMap<Integer, Trends>();

        // If response is empty or the parse failed, trends is null, so an empty list is used.
        if(trends == null)
            trends = new ArrayList<Trends>();
        for(Trends trend : trends) {

            tmpMap.put(new Integer(trend.getYear()), trend);

            //Establish max all-time count for any year
            if(maxYearSpeciesValue < trend.getEndOfYear())
                maxYearSpeciesValue = trend.getEndOfYear();

            //Now Establish max all-time count for any month
            if(maxMonthSpeciesValue < trend.getEndOfMonth())
                maxMonthSpeciesValue = trend.getEndOfMonth();
        }

        // Smaller screens get the shorter default row count. The count is then capped so
        // getItemCount never exceeds the list size.
        if(dpScreenHeight < EBirdConstants.MYEBIRD_670_SCREEN_HEIGHT_LIMIT)
            sizeToShow = EBirdConstants.MYEBIRD_DEFAULT_YEARS_670_SCREEN;
        else
            sizeToShow = EBirdConstants.MYEBIRD_DEFAULT_YEARS_LARGE_SCREEN;

        if(sizeToShow > trends.size())
            sizeToShow = trends.size();

    }

    @Override
    public MyEbirdBarStatsAdapterRecycler.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ebird_stats_row, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Both branches use the holder's adapter position to index trends. The year branch also
        // sets the label text, which setBar sets again from the same year.
        Trends trend = trends.get(holder.getAdapterPosition());

        if (years) {
            holder.yearLabel.setText(String.valueOf(trend.getYear()));

            if(trend != null)
                setBar(holder.linearLayout, trend.getYear(), trend.getYearToDate(), trend.getEndOfYear(), maxYearSpeciesValue, holder.getAdapterPosition());
            else
                setBar(holder.linearLayout, trend.getYear(), 0, 0, 0, holder.getAdapterPosition());
        }
        else {
            // Month mode scales month-to-date against end-of-month with the month maximum. The
            // label still shows the trend's year.
            if(trend != null)
                setBar(holder.linearLayout, trend.getYear(), trend.getMonthToDate(), trend.getEndOfMonth(), maxMonthSpeciesValue, holder.getAdapterPosition());
            else
                setBar(holder.linearLayout, trend.getYear(), 0, 0, 0, holder.getAdapterPosition());
        }

    }

    /**
     * Draws one bar from three weights, all out of 100. Example: endOfYear 150 and allTime 300
     * give 0.5, so grey weight 50 and white weight 50. A current total of 60 gives 60/150 = 0.4,
     * so blue weight 40. index is the year shown and used for the click.
     */
    public void setBar(LinearLayout ll, int index, int currentSpeciesTotal, int endOfYearSpeciesTotal, int allTimeSpeciesTotal, int position) {

        double yearToMaxYearProportion = (endOfYearSpeciesTotal)/(allTimeSpeciesTotal*1.0);
        double remainingBar = 1 - yearToMaxYearProportion;
        double currentToYearProportion = (currentSpeciesTotal)/(endOfYearSpeciesTotal*1.0);

        LinearLayout customBar = (LinearLayout) ll.findViewById(R.id.custom_bar);
        LinearLayout greyBarPortion = (LinearLayout) ll.findViewById(R.id.greyBarPortion);
        LinearLayout csp = (LinearLayout) ll.findViewById(R.id.bluePortion);
        LinearLayout rp = (LinearLayout) ll.findViewById(R.id.whitePortion);
        TextView year = (TextView) ll.findViewById(R.id.yearLabel);

        year.setText(String.valueOf(index));
        TextView currentSpeciesValue = (TextView) ll.findViewById(R.id.currentSpeciesValue);
        currentSpeciesValue.setText(String.valueOf(currentSpeciesTotal));
        TextView maxSpeciesValue = (TextView) ll.findViewById(R.id.maxSpeciesValue);
        maxSpeciesValue.setText(String.valueOf(endOfYearSpeciesTotal));

        LinearLayout.LayoutParams greyParam = (LinearLayout.LayoutParams) greyBarPortion.getLayoutParams();
        // Math.round of the proportion times 100 turns the shares into whole-number weights.
        greyParam.weight = (float)Math.round(yearToMaxYearProportion * 100);
        greyBarPortion.setLayoutParams(greyParam);

        LinearLayout.LayoutParams whiteParam = (LinearLayout.LayoutParams) rp.getLayoutParams();
        whiteParam.weight = (float)Math.round(remainingBar * 100);
        rp.setLayoutParams(whiteParam);

        LinearLayout.LayoutParams redParam = (LinearLayout.LayoutParams) csp.getLayoutParams();
        redParam.weight = (float)Math.round(currentToYearProportion * 100);
        csp.setLayoutParams(redParam);

        LinearLayout.LayoutParams cb = (LinearLayout.LayoutParams) customBar.getLayoutParams();
        // Bar height is a fixed 20 dp, converted to pixels with the resources' display metrics.
        cb.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.activity.getResources().getDisplayMetrics());
        customBar.setLayoutParams(cb);

        //If the maxYearSpeciesValue is 0, there has never been species recorded, then we should render the white bar only.
        if (allTimeSpeciesTotal == 0) {
            //Set grey bar segment to 0
            greyParam.weight = 0;
            greyBarPortion.setLayoutParams(greyParam);

            //Set white bar segment to 100
            whiteParam.weight = 100;
            rp.setLayoutParams(whiteParam);

            //Set blue bar segment to 0
            redParam.weight = 0;
            csp.setLayoutParams(redParam);
        }

        // The highlight applies only to the first row, and only when its year equals the current
        // calendar year.
        if(position == 0 && index == Calendar.getInstance().get(Calendar.YEAR)) {

            LinearLayout yearLabelContainer = (LinearLayout) ll.findViewById(R.id.yearLabelContainer);
            LinearLayout.LayoutParams yearLabelSectionParam = (LinearLayout.LayoutParams) yearLabelContainer.getLayoutParams();
            yearLabelSectionParam.weight = 178;
            yearLabelContainer.setLayoutParams(yearLabelSectionParam);

            year.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
            year.setTypeface(null, Typeface.BOLD);

            // Stores the row's original background the first time the row is highlighted. When the
            // view is recycled for another row, the else branch can restore it.
            if (ll.getTag(R.id.yearRow) == null)
                ll.setTag(R.id.yearRow, new Drawable[]{ll.getBackground()});
            ll.setBackground(activity.getResources().getDrawable(R.drawable.border_8rad_yellow_filled, null));

            currentSpeciesValue.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));
            currentSpeciesValue.setTypeface(null, Typeface.BOLD);

            // The highlighted row shows only the current total. It hides the end total and makes
            // the current total the clickable value.
            maxSpeciesValue.setVisibility(View.INVISIBLE);

            //Add clickListener to current species value. Events vary depending on whether years or months are shown.
            currentSpeciesValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the list only when clicks are enabled and the current total is above
                    // zero. The ttype passed is "month" or "year" by chart mode, with the row's
                    // year.
                    if(clickEnabled && currentSpeciesTotal > 0) {

                        String ttype;

                        if(!years) {
                            Utils.logEvent("My_eBird_Current_Month_Clicked", new Bundle());
                            ttype = "month";
                        }
                        else {
                            Utils.logEvent("My_eBird_Current_Year_Clicked", new Bundle());
                            ttype = "year";
                        }

                        startSpeciesListView(ttype, new Integer(index));
                    }
                }
            });
        }
        else {

            // Non-highlighted rows undo every highlight change: label weight, colors, typefaces,
            // the current-value listener, end-value visibility and the saved background. A
            // recycled view could otherwise keep the highlight.
            LinearLayout yearLabelContainer = (LinearLayout) ll.findViewById(R.id.yearLabelContainer);
            LinearLayout.LayoutParams yearLabelSectionParam = (LinearLayout.LayoutParams) yearLabelContainer.getLayoutParams();
            yearLabelSectionParam.weight = 180;
            yearLabelContainer.setLayoutParams(yearLabelSectionParam);



            currentSpeciesValue.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
            currentSpeciesValue.setTypeface(null, Typeface.NORMAL);
            currentSpeciesValue.setOnClickListener(null);
            maxSpeciesValue.setVisibility(View.VISIBLE);
            Object savedBackground = ll.getTag(R.id.yearRow);
            if (savedBackground != null)
                ll.setBackground(((Drawable[]) savedBackground)[0]);

            year.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
            year.setTypeface(null, Typeface.NORMAL);

            // When the end total is 0, no listener is attached, and any listener a recycled view
            // carries from an earlier bind is cleared.
            if (endOfYearSpeciesTotal == 0) {
                maxSpeciesValue.setTextColor(activity.getResources().getColor(R.color.base_color_text_weak));
                maxSpeciesValue.setTypeface(Typeface.DEFAULT);
                maxSpeciesValue.setOnClickListener(null);

            } else {
                maxSpeciesValue.setTextColor(activity.getResources().getColor(R.color.base_color_primary_default));
                maxSpeciesValue.setTypeface(Typeface.DEFAULT_BOLD);

                //Add clickListener to maxSpeciesValue. Events vary depending on whether years or months are shown.
                maxSpeciesValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Past rows check only clickEnabled; the zero case is already handled by
                        // giving no listener.
                        if (clickEnabled) {

                            String ttype;

                            if(!years) {
                                Utils.logEvent("My_eBird_Past_Month_Clicked", new Bundle());
                                ttype = "month";
                            }
                            else {
                                Utils.logEvent("My_eBird_Past_Year_Clicked", new Bundle());
                                ttype = "year";
                            }

                            startSpeciesListView(ttype, new Integer(index));

                        }
                    }
                });
            }
        }

        //Hide the v-bar separating table rows on the header row
        View vBar = ll.findViewById(R.id.vBar);
        // The vBar is hidden when the row's string form contains "_header" and shown otherwise, so
        // a recycled view gets the right state either way.
        if(ll.toString().contains("_header")) {
            vBar.setVisibility(View.INVISIBLE);
        }
        else {
            vBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return sizeToShow;
    }

    /**
     * Only changes sizeToShow, which getItemCount returns. With showAll false it computes the same
     * screen-based default, capped by list size, as the constructor.
     */
    public void setSizeToFull(boolean showAll) {
        if(showAll)
            sizeToShow = trends.size();
        else {
            if (dpScreenHeight < EBirdConstants.MYEBIRD_670_SCREEN_HEIGHT_LIMIT)
                sizeToShow = EBirdConstants.MYEBIRD_DEFAULT_YEARS_670_SCREEN;
            else
                sizeToShow = EBirdConstants.MYEBIRD_DEFAULT_YEARS_LARGE_SCREEN;
            if (sizeToShow > trends.size())
                sizeToShow = trends.size();
        }
    }

    /**
     * Opens the species list fragment for one year. The saved target level picks the region: 1 to
     * 3 read country or subnational codes and names from preferences, 4 uses the constructor's
     * region, and any other value means the world.
     */
    public void startSpeciesListView(String ttype, Integer yearParam) {

        int targetLevel = prefs.getInt("targetLevel", 0);

        //Setup a Bundle object
        Bundle args = new Bundle();
        args.putString("TTYPE", ttype);
        switch(targetLevel) {

            case 1:
                args.putString("REGION", prefs.getString("countryCode", ""));
                args.putString("REGION_NAME", prefs.getString("countryName", ""));
                break;

            case 2:
                args.putString("REGION", prefs.getString("subnational1Code", ""));
                args.putString("REGION_NAME", prefs.getString("subnational1Name", ""));
                break;

            case 3:
                args.putString("REGION", prefs.getString("subnational2Code", ""));
                args.putString("REGION_NAME", prefs.getString("subnational2Name", ""));
                break;

            case 4:
                args.putString("REGION", level4Code);
                args.putString("REGION_NAME", level4Name);
                break;

            default:
                args.putString("REGION", "world");
                args.putString("REGION_NAME", "World");
                break;
        }

        // Callers in this adapter always pass a non-null year, so "t" is set from them.
        if(yearParam != null) {
            args.putInt("t", yearParam);
        }

        MyEbirdSpeciesListFragment fragment = new MyEbirdSpeciesListFragment();
        fragment.setArguments(args);

        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adds the fragment over the frameLayout container and puts it on the back stack, so Back
        // returns to the chart. The commit is allowed even after state has been saved.
        ft.add(R.id.frameLayout, fragment);
        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

    }

}
