/*
 * Models a time of day as an hour from 0 to 23, a minute and a second, built through static
 * factories that check ranges before calling the private constructors. Strings are first checked
 * against three regex shapes, then split on colons and sent to the 24-hour factory or to the AM/PM
 * factories. Formatting gives zero-padded 24-hour or 12-hour text. Arithmetic on minutes and
 * seconds goes through milliseconds since midnight and rejects results outside one day. Every add
 * or subtract method returns a new instance and leaves this one unchanged.
 */
package com.zoho.commons.db.rdbms.datatype;

import java.util.Objects;
import java.util.regex.Pattern;

public class Time implements Comparable<Time> {
    /**
     * Added to PM hours 1 to 11 when parsing, and subtracted from hours 13 to 23 when formatting
     * in 12-hour form.
     */
    private static final int HOUR_OFFSET = 12;
    private static final int MAX_HOUR = 23;
    private static final int MAX_MINUTES = 59;
    private static final int MAX_SECONDS = 59;
    private static final int NO_OF_MILLISECONDS_IN_A_SECOND = 1000;
    /**
     * Equals 24 * 60 * 60 * 1000. It is the exclusive upper bound for results of minute and second
     * arithmetic.
     */
    private static final int NO_OF_MILLISECONDS_IN_A_DAY = 86400000;
    private static final int NO_OF_SECONDS_IN_A_MINUTE = 60;
    private static final int NO_OF_MINUTES_IN_A_HOUR = 60;
    private static final int NO_OF_HOURS_IN_A_DAY = 24;
    private static final int ZERO = 0;
    private static final int TWELVE = 12;
    private static final int TEN = 10;
    private static final int ONE = 1;
    private static final String AM = "AM";
    private static final String PM = "PM";
    /**
     * Each field is one or two digits, with an optional single whitespace and an am/pm suffix in
     * any case. The patterns check shape only, so "99" matches here and is rejected later by the
     * range checks.
     */
    private static final Pattern HOUR_PATTERN = Pattern.compile("[0-9]?[0-9]([\\s]?[aApP][Mm])?");
    private static final Pattern HOUR_MINUTE_PATTERN = Pattern.compile("[0-9]?[0-9][:][0-9]?[0-9]([\\s]?[aApP][Mm])?");
    private static final Pattern HOUR_MINUTE_SECONDS_PATTERN = Pattern.compile("[0-9]?[0-9][:][0-9]?[0-9][:][0-9]?[0-9]([\\s]?[aApP][Mm])?");

    private Integer hour;
    private Integer minute;
    private Integer second;

    /**
     * The XM formats use the 12-hour clock with an AM or PM suffix; the others use the 24-hour
     * clock.
     */
    public enum TimeFormat {
        HH_MM_SS,
        HH_MM,
        HH_XM,
        HH_MM_XM,
        HH_MM_SS_XM
    }

    /**
     * Does no checking, so callers must pass values already checked or derived from valid
     * milliseconds.
     */
    private Time(int hour,int minute,int second){
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    private Time(Long timeInMillis) {
      convertMillisToTime(timeInMillis);
    }

    public static Time from(int hour,int minute,int second) throws IllegalArgumentException {
        validate24HourTime(hour,minute,second);
        return new Time(hour,minute,second);
    }

    /**
     * 12 AM is midnight, so 12 maps to 0. For example fromAM(12,30,0) gives 00:30:00, while
     * fromAM(7,0,0) keeps hour 7.
     */
    public static Time fromAM(int hour,int minute,int second) throws IllegalArgumentException{
        validate12HourTime(hour,minute,second);
        if(hour == TWELVE){
            hour = ZERO;
        }
        return new Time(hour,minute,second);
    }

    /**
     * 12 PM is noon and stays 12. Other hours gain 12, so fromPM(3,0,0) gives 15:00:00.
     */
    public static Time fromPM(int hour,int minute,int second) throws IllegalArgumentException{
        validate12HourTime(hour,minute,second);
        if(hour != TWELVE){
            hour += HOUR_OFFSET;
        }
        return new Time(hour,minute,second);
    }

    private static Time fromMillis(Long timeInMillis) throws IllegalArgumentException{
        validateTimeInMillis(timeInMillis);
        return new Time(timeInMillis);
    }

    /**
     * The shape check runs first, so parse only sees digits, colons, an optional space and a
     * period. Range errors such as "25:00" then come from the int factories.
     */
    public static Time from(String time) throws IllegalArgumentException {
        validateTime(time);
        return parse(time);
    }

    /**
     * Copies the deprecated hour, minute and second getters of java.sql.Time without range checks.
     */
    public static Time from(java.sql.Time time) {
        return new Time(time.getHours(),time.getMinutes(),time.getSeconds());
    }

    private static void validate24HourTime(int hour,int minutes,int seconds) {
        if(hour < ZERO || hour > MAX_HOUR){
            throw new IllegalArgumentException("Invalid Time format provided");
        }
        validateMinutesAndSeconds(minutes,seconds);
    }

    private static void validate12HourTime(int hour,int minutes,int seconds) {
        if(hour < ONE || hour > TWELVE){
            throw new IllegalArgumentException("Invalid Time format provided");
        }
        validateMinutesAndSeconds(minutes,seconds);
    }

    private static void validateMinutesAndSeconds(int minutes,int seconds) {
        if(minutes < ZERO || minutes > MAX_MINUTES || seconds < ZERO || seconds > MAX_SECONDS){
            throw new IllegalArgumentException("Invalid Time format provided");
        }
    }

    private static void validateTimeInMillis(Long timeInMillis) {
        if(timeInMillis < ZERO || timeInMillis > NO_OF_MILLISECONDS_IN_A_DAY){
            throw new IllegalArgumentException("Invalid Time in Milliseconds provided");
        }
    }

    /**
     * matches() needs the whole string to fit one of the three patterns, not just a prefix.
     */
    private static void validateTime(String time) {
        if(!HOUR_PATTERN.matcher(time).matches() && !HOUR_MINUTE_PATTERN.matcher(time).matches() && !HOUR_MINUTE_SECONDS_PATTERN.matcher(time).matches()){
            throw new IllegalArgumentException("Invalid Time Format given " + time);
        }
    }

    private static Time parse(String time) {
        int hour;
        int minute = ZERO;
        int second = ZERO;
        String period;
        // Upper-casing lets a lower-case "am" or "pm" compare equal to the AM and PM constants.
        String upperCaseTime = time.toUpperCase();
        // The number of colon-separated pieces tells which fields are present. Any fields that are
        // missing stay zero.
        String[] separatedStrings = upperCaseTime.split(Strings.COLON);
        if(separatedStrings.length == ONE){
            // hour with space
            String hoursPart = separatedStrings[ZERO].replace(Strings.SPACE,Strings.EMPTY);
            // Example: "7 pm" becomes "7PM", which gives hour 7 and period PM, and fromPM turns
            // that into 19:00:00.
            hour = getNumberExcludingPeriod(hoursPart);
            period = getPeriod(hoursPart);
        }
        else if(separatedStrings.length  == 2){
            // hour with space and minute with space
            String hoursPart = separatedStrings[ZERO];
            // Only the last piece can carry a period or a space. The hour piece is parsed as it
            // is, because the patterns allow no space before a colon.
            String minutesPart = separatedStrings[ONE].replace(Strings.SPACE,Strings.EMPTY);

            hour = Integer.parseInt(hoursPart);

            minute = getNumberExcludingPeriod(minutesPart);
            period = getPeriod(minutesPart);
        }
        else if(separatedStrings.length == 3){
            // hour:minutes:seconds with spaces

            String hoursPart = separatedStrings[ZERO];
            String minutesPart = separatedStrings[ONE];
            // Example: "11:05:09 am" gives the seconds piece "09AM", so second is 9 and period is
            // AM, and fromAM returns 11:05:09.
            String secondsPart = separatedStrings[2].replace(Strings.SPACE,Strings.EMPTY);

            hour = Integer.parseInt(hoursPart);
            minute = Integer.parseInt(minutesPart);
            second = getNumberExcludingPeriod(secondsPart);
            period = getPeriod(secondsPart);
        }
        else {
            throw new IllegalArgumentException("Invalid Time format given : "+ time);
        }

        // With no period the 24-hour range applies; with a period the 1 to 12 range applies. So
        // "13 PM" and "0 AM" are both rejected.
        if(Objects.isNull(period)) {
            return from(hour,minute,second);
        } 
        else if(period.equals(AM)) {
            return fromAM(hour,minute,second);
        } 
        else if(period.equals(PM)) {
            return fromPM(hour,minute,second);
        }
        throw new IllegalArgumentException("Invalid Time format given : "+ time);

    }

    private static Boolean endsWithAMOrPM(String time) {
        return time.endsWith(AM) || time.endsWith(PM);
    }

    /**
     * Returns the last two characters only when they are AM or PM, otherwise null. Null is what
     * selects 24-hour handling in parse.
     */
    private static String getPeriod(String numberWithOrWithoutPeriod) {
        if(endsWithAMOrPM(numberWithOrWithoutPeriod)) {
            return numberWithOrWithoutPeriod.substring(numberWithOrWithoutPeriod.length()-2);
        }
        return null;
    }

    /**
     * Drops a trailing period before parsing, so "30PM" gives 30. The input has passed the
     * patterns, so only one or two digits remain.
     */
    private static Integer getNumberExcludingPeriod(String numberWithOrWithoutPeriod) {
        if(endsWithAMOrPM(numberWithOrWithoutPeriod)) {
            return Integer.parseInt(numberWithOrWithoutPeriod.substring(ZERO,numberWithOrWithoutPeriod.length()-2));
        }
        else {
            return Integer.parseInt(numberWithOrWithoutPeriod);
        }
    }

    /**
     * Accepts only the three-field form, with or without a period, and checks shape but not
     * ranges.
     */
    public static boolean isValidDelugeInputTime(String time) {
        return HOUR_MINUTE_SECONDS_PATTERN.matcher(time).matches();
    }
    /**
     * Runs the same check as validateTime but returns false instead of throwing. It checks shape
     * only, so "25:61" passes.
     */
    public static boolean isValidTime(String time){
        return HOUR_PATTERN.matcher(time).matches() || HOUR_MINUTE_PATTERN.matcher(time).matches() || HOUR_MINUTE_SECONDS_PATTERN.matcher(time).matches();
    }


    private static String concatenate(String... parts) {
        return String.join(Strings.EMPTY,parts);
    }

    public Integer getHour() {
        return hour;
    }

    public Integer getMinute() {
        return minute;
    }

    public Integer getSecond() {
        return second;
    }
    /**
     * Uses the deprecated java.sql.Time(int, int, int) constructor with the stored fields.
     */
    public java.sql.Time getSQLTime(){
        return new java.sql.Time(hour,minute,second);
    }

    /**
     * The 24-hour cases pad the stored hour. The XM cases pad the 12-hour hour and append a space
     * and the period. For example 15:04:09 with HH_MM_SS_XM gives "03:04:09 PM", and 00:30:00 with
     * HH_MM_XM gives "12:30 AM".
     */
    public String format(TimeFormat timeFormat) throws IllegalArgumentException {
        switch (timeFormat) {
            case HH_MM_SS :
                return concatenate(getZeroPrependedString(hour), Strings.COLON, getZeroPrependedString(minute),Strings.COLON, getZeroPrependedString(second));
            case HH_MM :
                return concatenate(getZeroPrependedString(hour), Strings.COLON, getZeroPrependedString(minute));
            case HH_XM :
                return concatenate(getZeroPrependedString(getFormattedHour()), Strings.SPACE, getFormattedPeriod());
            case HH_MM_XM:
                return concatenate(getZeroPrependedString(getFormattedHour()), Strings.COLON, getZeroPrependedString(minute), Strings.SPACE, getFormattedPeriod());
            case HH_MM_SS_XM :
                return concatenate(getZeroPrependedString(getFormattedHour()), Strings.COLON, getZeroPrependedString(minute), Strings.COLON, getZeroPrependedString(second), Strings.SPACE, getFormattedPeriod());
            default:
                throw new IllegalArgumentException("Invalid time format specified");
        }
    }

    /**
     * Counts seconds since midnight, then multiplies by 1000. For example 01:02:03 is 3723
     * seconds, giving 3723000. The largest seconds value, 86399, fits in int arithmetic.
     */
    public Long getMillis() {
        long timeInMillis = ZERO;
        timeInMillis = timeInMillis + hour * NO_OF_MINUTES_IN_A_HOUR * NO_OF_SECONDS_IN_A_MINUTE;
        timeInMillis = timeInMillis + minute * NO_OF_SECONDS_IN_A_MINUTE;
        timeInMillis = timeInMillis + second;
        timeInMillis = timeInMillis * NO_OF_MILLISECONDS_IN_A_SECOND;
        return timeInMillis;
    }

    @Override
    public String toString(){
        return format(TimeFormat.HH_MM_SS);
    }

    /**
     * Integer division drops any sub-second remainder. For example 45296789 gives 45296 s, so
     * second is 56; 754 min, so minute is 34; and hour 12. The modulo 24 wraps a full day to hour
     * 0.
     */
    private void convertMillisToTime(Long timeInMillis) {
        long timeInSeconds = timeInMillis/NO_OF_MILLISECONDS_IN_A_SECOND;
        second = (int)(timeInSeconds % NO_OF_SECONDS_IN_A_MINUTE);
        long timeInMinutes = timeInSeconds / NO_OF_SECONDS_IN_A_MINUTE;
        minute = (int)(timeInMinutes % NO_OF_MINUTES_IN_A_HOUR);
        long timeInHours = timeInMinutes / NO_OF_MINUTES_IN_A_HOUR;
        hour = (int)(timeInHours % NO_OF_HOURS_IN_A_DAY);
    }

    /**
     * Maps 0 to 12 and 13 to 23 down to 1 to 11; 1 to 12 stay as they are.
     */
    private Integer getFormattedHour() {
        if(hour == ZERO) {
            return TWELVE;
        }
        else if(hour > TWELVE) {
            return hour -  HOUR_OFFSET;
        }
        else {
            return hour;
        }
    }

    /**
     * Hours 0 to 11 are AM and 12 to 23 are PM, so noon is 12 PM.
     */
    private String getFormattedPeriod() {
        if(hour >= ZERO && hour < TWELVE) {
            return AM;
        }
        else {
            return PM;
        }
    }

    /**
     * Prefixes "0" only to values below ten, which gives the two-digit fields used by every
     * format.
     */
    private String getZeroPrependedString(Integer number) {
        return number < TEN ?  Strings.ZERO + number : number.toString();
    }

    /**
     * Shifts only the hour with no carry; a negative argument moves backwards. For example 22:15
     * plus 2 hours gives 24 and throws.
     */
    public Time addHours(int noOfHours) {
        int totalHours = hour + noOfHours;
        if(totalHours > MAX_HOUR || totalHours < ZERO) {
            throw new IllegalArgumentException("Invalid Operation. Value outside 24 hour range");
        }
        return new Time(hour + noOfHours,minute,second);
    }

    /**
     * Working in milliseconds lets minutes carry into hours, and the long cast stops large counts
     * from overflowing int. For example 23:50:00 plus 5 gives 86100000, which is 23:55:00, while
     * plus 10 reaches 86400000 and throws.
     */
    public Time addMinutes(int minutes) {
        long totalMilliSeconds = this.getMillis() + minutes * (long) NO_OF_SECONDS_IN_A_MINUTE * NO_OF_MILLISECONDS_IN_A_SECOND;
        if(totalMilliSeconds >= NO_OF_MILLISECONDS_IN_A_DAY || totalMilliSeconds < ZERO) {
            throw new IllegalArgumentException("Invalid Operation. Value outside 24 hour range");
        }
        return new Time(totalMilliSeconds);
    }

    /**
     * Same carry-through-milliseconds approach as addMinutes, at one-second steps. For example
     * 23:59:59 plus 1 reaches a full day and throws.
     */
    public Time addSeconds(int seconds) {
        long totalMilliSeconds = this.getMillis() + seconds * (long) NO_OF_MILLISECONDS_IN_A_SECOND;
        if(totalMilliSeconds >= NO_OF_MILLISECONDS_IN_A_DAY || totalMilliSeconds < ZERO) {
            throw new IllegalArgumentException("Invalid Operation. Value outside 24 hour range");
        }
        return new Time(totalMilliSeconds);
    }

    /**
     * Mirrors addHours: only the hour changes, and the result must stay within 0 to 23.
     */
    public Time subtractHours(int noOfHours) {
        int totalHours = hour - noOfHours;
        if(totalHours < ZERO || totalHours > MAX_HOUR) {
            throw new IllegalArgumentException("Invalid Operation. Value outside 24 hour range");
        }
        return new Time(totalHours,minute,second);
    }

    /**
     * Borrows across hours through milliseconds. For example 01:00:00 minus 61 minutes goes below
     * zero and throws.
     */
    public Time subtractMinutes(int minutes) {
        long totalMilliSeconds = this.getMillis() - minutes * (long) NO_OF_SECONDS_IN_A_MINUTE * NO_OF_MILLISECONDS_IN_A_SECOND;
        if(totalMilliSeconds >= NO_OF_MILLISECONDS_IN_A_DAY || totalMilliSeconds < ZERO) {
            throw new IllegalArgumentException("Invalid Operation. Value outside 24 hour range");
        }
        return new Time(totalMilliSeconds);
    }

    /**
     * Same borrow behaviour as subtractMinutes, in seconds. For example 00:00:05 minus 6 throws.
     */
    public Time subtractSeconds(int seconds) {
        long totalMilliSeconds = this.getMillis() - seconds * (long) NO_OF_MILLISECONDS_IN_A_SECOND;
        if(totalMilliSeconds >= NO_OF_MILLISECONDS_IN_A_DAY || totalMilliSeconds < ZERO) {
            throw new IllegalArgumentException("Invalid Operation. Value outside 24 hour range");
        }
        return new Time(totalMilliSeconds);
    }

    @Override
    public int compareTo(Time objToCompare) {
        Long thisTimeInMillis = this.getMillis();
        Long objToCompareTimeInMillis = objToCompare.getMillis();
        return thisTimeInMillis.compareTo(objToCompareTimeInMillis);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Time time = (Time) o;
        return Objects.equals(hour, time.hour) && Objects.equals(minute, time.minute) && Objects.equals(second, time.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hour, minute, second);
    }

    /**
     * Holds the separator and padding text used by parsing, formatting and concatenate.
     */
    private static class Strings {
        public static final String COLON = ":";
        public static final String COMMA = ",";
        public static final String SPACE = " ";
        public static final String EMPTY = "";
        public static final String ZERO = "0";
        public static final String UNDERSCORE = "_";
        public static final String ASTERISK = "*";
        public static final String DOT = ".";
    }
}
