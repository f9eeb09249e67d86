/*
 * Holds five integer counts with plain getters and setters.
 */
package edu.nornedor.birds.ebird.myebird;

public class Trends {
    /**
     * These are primitive ints, so an unset value reads as 0 and cannot be told apart from a real
     * zero. Nothing checks the range or the relations between the fields.
     */
    private int year;
    private int yearToDate;
    private int monthToDate;
    private int endOfYear;
    private int endOfMonth;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getYearToDate() {
        return yearToDate;
    }

    public void setYearToDate(int yearToDate) {
        this.yearToDate = yearToDate;
    }

    public int getMonthToDate() {
        return monthToDate;
    }

    public void setMonthToDate(int monthToDate) {
        this.monthToDate = monthToDate;
    }

    public int getEndOfYear() {
        return endOfYear;
    }

    public void setEndOfYear(int endOfYear) {
        this.endOfYear = endOfYear;
    }

    public int getEndOfMonth() {
        return endOfMonth;
    }

    public void setEndOfMonth(int endOfMonth) {
        this.endOfMonth = endOfMonth;
    }
}
