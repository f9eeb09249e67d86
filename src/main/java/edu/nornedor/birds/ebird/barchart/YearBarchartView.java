package edu.nornedor.birds.ebird.barchart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;

import edu.nornedor.birds.ebird.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom view.
 * 
 * Draws a background, weekly response bars, month dividers and month labels.
 * 
 * Has overrides to draw the chart in either direction depending on
 * {@link LanguageManager#isRightToLeftDevice()}. Presently, only two directions are
 * supported.
 */
public class YearBarchartView extends View {

  private Context context;
	
	public static final int NUM_MONTH_DIVIDERS = 11;
	public static final int DIST_BETWEEN_BARS = 1;
	public static final int MONTH_DIV_GAP = 2;

	// Dimensions
	private float mCenterBarChartY, mHeight, mWidth, mBgHeight, mDateLineX;
	/**
	 * These paints are created once in init, so onDraw allocates no paints.
	 */
	private Paint mBgPaint, mBarPaint, mDateLinePaint, mTextPaint,
			mMonthDividerBarPaint, altBarPaint;
	private RectF[] mMonthDividerRectBars, mRectBars;
	/**
	 * These arrays run parallel to mRectBars, one entry per week. floatValues holds the displayed
	 * value and noDataMarkerValues holds 9 where the adapter reported -1.
	 */
	private Float[] floatValues, noDataMarkerValues;
	// Data - Can only be updated via setter.
	private BarchartFrequencyDataAdapter mAdapter;
	// Items that we don't want to have to redraw
	private List<Pair<String, Float>> mMonths;
	/**
	 * Both flags are cleared on resize and on a new adapter, so the geometry is rebuilt lazily on
	 * the next draw.
	 */
	private boolean mBarsInitialized, mDateLineXInitialized;

  private int BG_COLOR;
  private int BAR_COLOR;
  private int DATE_LINE_COLOR;
  private int MONTH_DIVIDER_COLOR;
  private int TEXT_COLOR;
  private int ALT_BG_COLOR;

	/**
	 * This constructor is called by the Android OS and should not be called
	 * directly by the client. You can get an instance of this view by
	 * inflating a layout file and setting the
	 * "edu.nornedor.birds.ebird.barchart.YearBarchartView" as the type of the View or in
	 * code.
	 * @param context The Context the view is running in, through which it can
	 *                access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 * @param defStyle The default style to apply to this view. If 0, no style
	 *                will be applied (beyond what is included in the theme).
	 */
	public YearBarchartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
    this.context = context;
		init();
	}
	public YearBarchartView(Context context, AttributeSet attrs)  {
		super(context, attrs);
    this.context = context;
		init();
	}
	public YearBarchartView(Context context)  {
		super(context);
    this.context = context;
		init();
	}

	private void init() {
    BG_COLOR = context.getColor(R.color.base_color_surface_container_weak);
    BAR_COLOR = context.getColor(R.color.base_color_info_default);
    DATE_LINE_COLOR = context.getColor(R.color.base_color_primary_weak);
    MONTH_DIVIDER_COLOR = context.getColor(R.color.white);
    TEXT_COLOR = context.getColor(R.color.base_color_text_weak);
    ALT_BG_COLOR = context.getColor(R.color.bar_chart_alt_BG);

		mBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBgPaint.setColor(BG_COLOR);

		mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBarPaint.setColor(BAR_COLOR);

		altBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		altBarPaint.setColor(ALT_BG_COLOR);

		mMonthDividerBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mMonthDividerBarPaint.setColor(MONTH_DIVIDER_COLOR);

		mDateLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mDateLinePaint.setColor(DATE_LINE_COLOR);

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(TEXT_COLOR);
		int textSize = getResources().getDimensionPixelSize(R.dimen.barchart_font_size);
		mTextPaint.setTextSize(textSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Bars and date line are drawn over the background
		drawBackground(canvas);
		// The month labels sit below mBgHeight, so they do not overlap the bars.
		drawText(canvas);
		drawBars(canvas);
		drawDateLine(canvas);
	}

	/**
	 * draws every weekly response bar
	 */
	private void drawBars(Canvas c) {
		if (!mBarsInitialized) {
			initBars();
		}
		// Initialisation can leave the flag false when the adapter is missing or empty. In that
		// case nothing is drawn.
		if (mBarsInitialized && mRectBars != null) {
			// draw every bar
			for (RectF bar : mRectBars) {
				c.drawRect(bar, mBarPaint);
			}
			int i = 0;
			while (i < mRectBars.length) {
				RectF bar = mRectBars[i];
				Float value = floatValues[i];
				Float noDataMarkerValue = noDataMarkerValues[i];
				// A no-data week has both values at 9. It is painted over with the alternate
				// colour at full height.
				if (value == 9.0 && noDataMarkerValue == 9.0) {
					c.drawRect(bar, altBarPaint);
				} else {
					c.drawRect(bar, mBarPaint);
				}

				i++;
			}

			// draw divider bars on top of the bars
			for (RectF mr : mMonthDividerRectBars) {
				c.drawRect(mr, mMonthDividerBarPaint);
			}
		}
	}

	private void initBars() {
		boolean isRightToLeft = LanguageManager.isRightToLeftDevice();

		if (mAdapter != null && mAdapter.getFrequencies() != null) {
			int length = mAdapter.getFrequencies().length;
			if (length > 0) {
				// total pixel width of bars
				float totalSpacesSize = YearBarchartView.DIST_BETWEEN_BARS * length;
				float totalMonthDividerSize = YearBarchartView.NUM_MONTH_DIVIDERS * YearBarchartView.MONTH_DIV_GAP;
				float dateLineSize = 2.0f;
				// Bar width is whatever remains after subtracting 1 px per bar, 11 dividers of 2
				// px, and 2 px for the date line. For example, width 500 with 48 bars gives (500 -
				// 72) / 48 = 8.9.
				float barWidth = (mWidth - (totalSpacesSize + totalMonthDividerSize + dateLineSize)) / length;

				// offset of a month divider from the start of the bar before it
				float dividerOffset = barWidth - 1;
				mRectBars = new RectF[length];
				floatValues = new Float[length];
				noDataMarkerValues = new Float[length];
				mMonthDividerRectBars = new RectF[YearBarchartView.NUM_MONTH_DIVIDERS];

				int direction = 1;
				if (isRightToLeft) {
					direction = -1;
				}

				float startX = 0;
				if (isRightToLeft) {
					startX = mWidth;
				}
				// In right-to-left mode, x decreases from the right edge, and the rectangle edges
				// are swapped below so that left stays less than right.
				float endX = startX + direction * barWidth;

				// loop through and add a bar to the array for each week
				int currentMonthDividerBars = 0;
				for (int j = 0; j < length; j++) {

					// Height of bar chart bar
					float rectHeight = getBarHeight(j);
					float barChartVal = mAdapter.getFrequencies()[j];

					if (barChartVal == -1.0f) {
						barChartVal = (float) 9.0; // draw grey ...
						noDataMarkerValues[j] = 9.0f;
					} else {
						noDataMarkerValues[j] = 0.0f;
					}
					floatValues[j] = barChartVal;
					// value for top of rect
					float top = mCenterBarChartY - (rectHeight / 2.0f);
					mRectBars[j] = (new RectF(
							(isRightToLeft ? endX : startX),
							top,
							(isRightToLeft ? startX : endX),
							top + rectHeight));

					int gap = direction;
					// Every fourth week closes a month. The guard limits dividers to the 11 array
					// slots, so no divider follows week 48.
					if (j % 4 == 3) {
						if (currentMonthDividerBars < NUM_MONTH_DIVIDERS) {
							mMonthDividerRectBars[currentMonthDividerBars] = (new RectF(
									(isRightToLeft ? endX - MONTH_DIV_GAP : startX + dividerOffset),
									0,
									(isRightToLeft ? startX - dividerOffset : endX + MONTH_DIV_GAP),
									mBgHeight));
						}
						currentMonthDividerBars++;
						// A month boundary advances by 3 px instead of 1 px, which leaves room for
						// the divider.
						gap *= 3; // skip over the month divider
					}

					startX = endX + gap;
					endX = startX + direction * barWidth;
				}
				mBarsInitialized = true;
			}
		}
	}

	/**
	 *Get the height of the abundance bar for given time period
	 *@param timePeriod
	 * @return the bar height in pixels
	 */
	private float getBarHeight(int timePeriod) {
		float value = mAdapter.getFrequencies()[timePeriod];
		if (value == -1.0f) {
			// -1 marks missing data and is drawn at full height, the same as bin 9.
			value = (float) 9.0; // draw no-data marker
		}
		// Bin 9 fills the whole background height. With the default of 0 before sizing, every
		// height is 0.
		float rectHeight = value * (mBgHeight / 9);
		return rectHeight;
	}

	private void drawDateLine(Canvas c) {
		if (!mDateLineXInitialized) {
			calculateDateLineX();
		}
		if (mDateLineXInitialized) {
			// The date line is 3 px wide, and its left edge starts 2 px before the computed x.
			RectF dateLine = new RectF(mDateLineX - 2, 0, mDateLineX + 1,
					mBgHeight);
			c.drawRect(dateLine, mDateLinePaint);
		}
	}

	private void drawBackground(Canvas c) {
		RectF graphBackground = new RectF(0, 0, mWidth, mBgHeight);
		c.drawRect(graphBackground, mBgPaint);
	}

	private void drawText(Canvas canvas) {
		if (mMonths != null) {
			for (Pair<String, Float> month : mMonths) {
				if (month != null) {
					canvas.drawText(month.first, month.second, mHeight,
							mTextPaint);
				}
			}
		}
	}

	/**
	 * Set the adapter for this custom view. Will be used to calculate and
	 * display bars. After passing a new adapter you must invalidate and draw
	 * the view if you want the new adapter to make a difference. Likely
	 * adapter should only be set when a Week or Date is set.
	 * 
	 * @param adapter
	 */
	public void setAdapter(BarchartFrequencyDataAdapter adapter) {
		this.mAdapter = adapter;
		mDateLineXInitialized = false;
		mBarsInitialized = false;
	}

	/**
	 * Overriden because this is where we can get width and height, the
	 * constructors happen too early in the lifecycle and give unreliable
	 * results.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		// the bottom of the barchart is reserved for month names
		mBgHeight = (mHeight - (getTextHeight() * 1.1f));
		mCenterBarChartY = mBgHeight / 2f;

		mDateLineXInitialized = false;
		mBarsInitialized = false;
		mMonths = getMonths();
	}

	private void calculateDateLineX() {
		if (mAdapter != null) {

			Date current = mAdapter.getDate();
			if (current == null) {
				current = new Date();
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(current);

			int day = cal.get(Calendar.DAY_OF_YEAR);
			int maxDays = cal.getActualMaximum(Calendar.DAY_OF_YEAR);
			float width = mWidth;
			// The day of the year is scaled to the view width, and the actual maximum accounts for
			// leap years. For example, day 183 of 365 at width 730 gives x = 366.
			mDateLineX = day * width / maxDays;

			// if right-to-left device, reverse the x position of our date line.
			if (LanguageManager.isRightToLeftDevice()) {
				mDateLineX = width - mDateLineX;
			}

			mDateLineXInitialized = true;
		}
	}

	/**
	 * Uses the text paint to calculate the height a piece of
	 * text will occupy for current font size.
	 * 
	 * @return the text height in pixels
	 */
	private int getTextHeight() {
		Rect bounds = new Rect();
		// Sample text with an accented capital and a descender measures the full ascent and
		// descent for the font.
		mTextPaint.getTextBounds("\u00CDj", 0, 2, bounds);
		return bounds.height();
	}

	/**
	 * Uses the text paint to calculate the width a piece of
	 * text will occupy for current font size.
	 * 
	 * @param myText
	 * @return the text width in pixels
	 */
	private int getTextWidth(String myText) {
		Rect bounds = new Rect();
		mTextPaint.getTextBounds(myText, 0, myText.length(), bounds);

		return bounds.width();
	}

	private List<Pair<String, Float>> getMonths() {
		List<Pair<String, Float>> months = new ArrayList<Pair<String, Float>>();
		DateFormatSymbols dateFormatSymbols = DateFormatSymbols
				.getInstance(LanguageManager.getDeviceLocale());
		String[] monthNames = dateFormatSymbols.getShortMonths();
		if (monthNames != null && monthNames.length > 1) {
			float lastStartX;
			float widthPerMonth;

			boolean isRightToLeft = LanguageManager.isRightToLeftDevice();

			if (isRightToLeft) {
				// The first right-to-left label is shifted left by its own width so that it ends
				// at the right edge. Later labels step by the fixed month width without that
				// shift.
				lastStartX = mWidth - getTextWidth(StringUtils.upperCase(StringUtils.left(monthNames[0], 1)));
			} else {
				lastStartX = 0;
			}
			// With 12 names, every label starts one twelfth of the width after the previous one.
			widthPerMonth = mWidth / monthNames.length;

			for (String month : monthNames) {
				// capitalize the first character
				month = StringUtils.upperCase(StringUtils.left(month, 1));
				months.add(new Pair<String, Float>(month, lastStartX));
				lastStartX += (isRightToLeft ? -widthPerMonth: widthPerMonth);
			}
		}
		return months;
	}

}
