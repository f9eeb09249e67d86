/*
 * The data one YearBarchartView draws: the frequency of each period of the year (48 weeks) and
 * the date that the chart marks with its date line.
 */
package edu.nornedor.birds.ebird.barchart;

import java.util.Date;

public class BarchartFrequencyDataAdapter {

    private final Float[] frequencies;
    private final Date date;

    /**
     * The values are copied; a null value becomes -1, which the chart draws as "no data", so a gap
     * in a bucket never fails the unboxing in the chart.
     */
    public BarchartFrequencyDataAdapter(Float[] frequencies, Date date) {
        if (frequencies == null) {
            this.frequencies = null;
        } else {
            this.frequencies = new Float[frequencies.length];
            for (int i = 0; i < frequencies.length; i++) {
                this.frequencies[i] = frequencies[i] == null ? -1.0f : frequencies[i];
            }
        }
        this.date = date;
    }

    public Float[] getFrequencies() {
        return frequencies;
    }

    /**
     * Null means today, which is what the chart falls back to.
     */
    public Date getDate() {
        return date;
    }
}
