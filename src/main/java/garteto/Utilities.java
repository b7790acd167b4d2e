/*
 * Static helpers for the app's screens: card-type detection from number prefixes, money and phone
 * formatting, Joda-Time conversion of canonical "yyyy-MM-dd HH:mm:ss" UTC strings into
 * campus-local labels, password rules, file and cache deletion, banner messages, and window and
 * view styling. The date methods parse with one fixed pattern and set Joda's process-wide default
 * zone to UTC. They then shift to an hour offset read from the campus held by AppMediator, so
 * later "today" checks that use the default zone work in UTC. Window coloring derives bar colors
 * and icon contrast from the campus hex color through isLightColor, and ends with applyThemeColors
 * so a custom accessibility theme takes precedence. Banner helpers all route through showToast,
 * which logs each message to CrashReporter before display.
 */
package garteto;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormat;
import androidx.core.content.ContextCompat;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aramark.diningsidekick.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

import singletons.MyApplication;

/**
 * Holds no instance state; every member is static, and the only field is the fallback bar color.
 */
public class Utilities {

    /**
     * Fallback color for both system bars when applyWindowColors gets a null campus; it is passed
     * to Color.parseColor, so it keeps its leading '#'.
     */
    private static final String DEFAULT_COLOR = "#f2f2f2";

    /**
     * Returns the correct resource icon for a credit card, based on the prefix value of the CC number.
     * @param cardNumber  The full credit card number.
     * @return  The resource ID for the card icon.
     */
    public static int getCardIconResource(String cardNumber){

        // Generic card icon, returned for strings shorter than two characters and for any prefix
        // not matched below.
        int resource = R.drawable.icon_creditcard_2x;

        // The length check guards the two-character substring below; an empty string is already
        // caught by it.
        if (cardNumber.equalsIgnoreCase("") || cardNumber.length() < 2){
            return resource;
        }

        String first = cardNumber.substring(0,1);
        String firstTwo = cardNumber.substring(0,2);

        // A leading '4' wins before any two-digit prefix is tried: "4111" gives icon_visa_2x,
        // "3712" gives icon_amex_2x, "6011" gives icon_discover_2x, and "9999" keeps the generic
        // icon. The prefix lists match getCardType, so both must change together.
        if ( first.equalsIgnoreCase("4"))
            resource = R.drawable.icon_visa_2x;
        else if (firstTwo.equalsIgnoreCase("50") || firstTwo.equalsIgnoreCase("51") || firstTwo.equalsIgnoreCase("52") || firstTwo.equalsIgnoreCase("53") || firstTwo.equalsIgnoreCase("54") || firstTwo.equalsIgnoreCase("55") ||
                firstTwo.equalsIgnoreCase("22") || firstTwo.equalsIgnoreCase("23") || firstTwo.equalsIgnoreCase("24") || firstTwo.equalsIgnoreCase("25") || firstTwo.equalsIgnoreCase("26") || firstTwo.equalsIgnoreCase("67") )
            resource = R.drawable.icon_mc_2x;
        else if (firstTwo.equalsIgnoreCase("34")  || firstTwo.equalsIgnoreCase("37"))
            resource = R.drawable.icon_amex_2x;
        else if (firstTwo.equalsIgnoreCase("60")  || firstTwo.equalsIgnoreCase("64") || firstTwo.equalsIgnoreCase("65"))
            resource = R.drawable.icon_discover_2x;

        return resource;
    }

    public static String formatCurrency(double number){
        // Rounds to cents first, then pads to two places: 3.14159 becomes 3.14 and prints "$3.14",
        // 5 prints "$5.00", and -2.5 prints "$-2.50" because the sign comes from the formatted
        // number.
        return "$"+ String.format("%.2f",round(number));
    }

    public static String formatCents(int cents){
        // Dividing by 100.0 keeps the division in floating point: 1999 gives 19.99 and "$19.99",
        // where integer division would drop the cents.
        double dollars = cents / 100.0;
        return "$"+ String.format("%.2f",dollars);
    }

    /**
     * Rounds a double to 2 decimal places.
     * @param number  The value to be rounded.
     * @return  The rounded result, having max 2 decimal points.
     */
    public static double round(double number){
        // Scales so the cents digit sits in the ones place, rounds to a whole number with
        // Math.round (halves go up), then scales back: 1.236 -> 123.6 -> 124 -> 1.24.
        number = number * 100;
        number = Math.round(number);
        return number / 100;
    }

    /** Parse the canonical date/time string into an object. */
    public static DateTime parseDateTime(String dateString) {
        // The input must match this pattern exactly, as getNowTimestamp produces it; otherwise
        // DateTime.parse throws IllegalArgumentException to the caller.
        DateTimeFormatter format = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        // Changes Joda's default zone for the whole process, so the zoneless text is read as UTC,
        // and later LocalDate.now() calls such as the one in isToday also use UTC.
        DateTimeZone.setDefault(DateTimeZone.UTC);
        DateTime date = new DateTime();
        date = DateTime.parse(dateString, format);
        return date;
    }

    /** Format the canonical date string for display in the campus timezone. */
    @SuppressLint("SimpleDateFormat")
    public static String formatDateTimeDisplay(String stringDate) {

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        DateTimeZone.setDefault(mainTimeZone);
        DateTime date = new DateTime();
        date = DateTime.parse(stringDate, formatter);

        // Fallback of 5 hours when no campus is loaded. The campus offset is in minutes and
        // integer division truncates toward zero, so 330 gives 5 and -300 gives -5.
        int userTimezoneOffsetHours = 5;
        if (AppMediator.getInstance().getCampus() != null){
            userTimezoneOffsetHours = AppMediator.getInstance().getCampus().timezone_offset_minutes/60;
        }
        DateTimeZone userTimeZone = DateTimeZone.forOffsetHours(userTimezoneOffsetHours);

        // withZone keeps the instant and only changes the displayed fields: 14:30 UTC with offset
        // -5 prints its time as 9:30 AM in the pattern below.
        DateTime localTime = date.withZone(userTimeZone);

        String displayDate = localTime.toString(DateTimeFormat.forPattern("MMM dd, yyyy h:mm a"));

        return displayDate;
    }

    public static String getTodayLabel(){
        return "Today";
    }

    /**
     * Builds the current time in an explicit UTC zone without touching the default zone, in the
     * same pattern the parse methods here accept, so the result round-trips through parseDateTime.
     */
    public static String getNowTimestamp(){
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        DateTime date = new DateTime(mainTimeZone);

        String displayDate = date.toString(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss"));

        return displayDate;
    }


    /** Format dashes into a 10-digit phone string. */
    public static String formatPhoneNumber(String input) {
        // Empty input returns early, and any length other than 10 comes back unchanged, so already
        // dashed numbers pass through as they are.
        if (input.equalsIgnoreCase(""))
            return "";

        if (input.length() != 10)
            return input;

        // "5551234567" splits at 0-3, 3-6 and 6-end, giving "555-123-4567".
        return input.substring(0,3) + "-" + input.substring(3,6) + "-" + input.substring(6);
    }

    /** Returns the date field as it would appear in the header of a day breakout section.
     * May return "Today" or "May 6th", etc. */
    @SuppressLint("DefaultLocale")
    public static String formatDayLabel(String stringDate){

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        DateTimeZone.setDefault(mainTimeZone);
        DateTime date = new DateTime();
        date = DateTime.parse(stringDate, formatter);

        int userTimezoneOffsetHours = 5;
        if (AppMediator.getInstance().getUser() != null){
            userTimezoneOffsetHours = AppMediator.getInstance().getCampus().timezone_offset_minutes/60;
        }
        DateTimeZone userTimeZone = DateTimeZone.forOffsetHours(userTimezoneOffsetHours);

        DateTime localTime = date.withZone(userTimeZone);

        // Today is judged by the shifted time's calendar date against LocalDate.now(), which uses
        // the UTC default set above.
        boolean isToday = isToday(localTime);
        if (isToday) {
            return getTodayLabel();
        }

        DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MMM d");

        // get the suffix
        String suffix = "th";
        // Only 1, 21 and 31 take "st", 2 and 22 take "nd", 3 and 23 take "rd", so 11, 12 and 13
        // fall through to "th"; day 22 yields the month abbreviation, then 22, then "nd".
        if (localTime.getDayOfMonth() == 1 || localTime.getDayOfMonth() == 21 || localTime.getDayOfMonth() == 31)
            suffix = "st";
        else if (localTime.getDayOfMonth() == 2 || localTime.getDayOfMonth() == 22)
            suffix = "nd";
        else if (localTime.getDayOfMonth() == 3 || localTime.getDayOfMonth() == 23)
            suffix = "rd";

        stringDate = localTime.toString(dateFormatter) + suffix;

        return stringDate;
    }

    @SuppressLint("DefaultLocale")
    public static String formatTimeOfDay(String inputTime){
        // Returned as it is for null or empty input, and also when parsing fails below.
        String displayTime = "";

        if (inputTime == null || inputTime.length() == 0) {
            return displayTime;
        }

        try {
            if (inputTime.length() > 0){
                // "14:05:00" splits into "14", "05", "00"; the hour goes through getAmPm and
                // to12Hour, the minutes are kept verbatim and seconds are dropped, giving "2:05
                // PM".
                String[] timeParts = inputTime.split(":");
                if (timeParts.length > 0){
                    String hour = timeParts[0];
                    // A string with no colon yields one element, so this index throws
                    // ArrayIndexOutOfBoundsException, which the catch below turns into an empty
                    // result.
                    String minutes = timeParts[1];
                    String amPm = getAmPm(hour);
                    int hourInt = to12Hour(hour);

                    displayTime = hourInt + ":" + minutes + " " + amPm;
                }
            }
        }
        catch (Exception te) {
            // ignore
        }

        return displayTime;
    }

    /** Convert a value from 0-23 to 1-12 */
    public static int to12Hour(String hourString){

        // Stays 0 when parsing fails, so the caller gets 0 for bad input instead of an exception.
        int h = 0;
        try {
            h = Integer.parseInt(hourString);

            // 13 through 23 map to 1 through 11, 0 maps to 12, and 1 through 12 are unchanged.
            if (h > 12) {
                h = h - 12;
            }
            if (h == 0) {
                h = 12;
            }
        }
        catch (Exception e){
            Log.d("Utilities", e.getMessage());
        }

       return h;
    }

    /** Convert a value from 0-23 into AM/PM designation */
    public static String getAmPm(String hourString){
        // Defaults to "AM", which is also the answer for unparsable input; 12 and above give "PM",
        // so "12" is PM and "0" is AM.
        String ret = "AM";
        try{
            int h = Integer.parseInt(hourString);
            if (h >= 12){
                ret = "PM";
            }
        }
        catch (Exception e){
            Log.d("Utilities", e.getMessage());
        }
        return ret;
    }

    /** Convert a 24h format time to 12h format. */
    public static String formatTime24To12(String time24hr) {
        // Seconds are required: "13:30:00" prints "1:30 PM", while "13:30" fails in
        // LocalTime.parse and the exception reaches the caller.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm:ss");
        LocalTime time = new LocalTime();
        time = LocalTime.parse(time24hr, formatter);

        formatter = DateTimeFormat.forPattern("h:mm a");
        return  time.toString(formatter);
    }
    /** Formats the given UTC timestamp for local display. */
    @SuppressLint("DefaultLocale")
    public static String formatTimeLocal(String stringDate){

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        DateTimeZone.setDefault(mainTimeZone);
        // Same UTC parsing as parseDateTime, including the process-wide change of the default
        // zone.
        DateTime date = DateTime.parse(stringDate, formatter);

        // get the campus timezone
        int userTimezoneOffsetHours = 5;
        if (AppMediator.getInstance().getCampus() != null){
            userTimezoneOffsetHours = AppMediator.getInstance().getCampus().timezone_offset_minutes/60;
        }
        DateTimeZone userTimeZone = DateTimeZone.forOffsetHours(userTimezoneOffsetHours);

        DateTime localTime = date.withZone(userTimeZone);
        // Time of day only: 02:15 UTC with offset -5 gives "9:15 PM", which falls on the previous
        // local day, and that date is discarded.
        return localTime.toString(DateTimeFormat.forPattern("h:mm a"));
    }

    /** Returns the date as "Mon. May. 6th", optionally followed by the year. */
    public static String formatDayOfWeekLabel(String stringDate, boolean includeYear){

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        DateTimeZone.setDefault(mainTimeZone);
        DateTime date = new DateTime();
        date = DateTime.parse(stringDate, formatter);

        // Fallback offset is -5 hours when no campus is loaded.
        int userTimezoneOffsetHours = -5;
        if (AppMediator.getInstance().getCampus() != null){
            userTimezoneOffsetHours = AppMediator.getInstance().getCampus().timezone_offset_minutes/60;
        }
        DateTimeZone userTimeZone = DateTimeZone.forOffsetHours(userTimezoneOffsetHours);

        DateTime localTime = date.withZone(userTimeZone);

        // get the suffix
        String suffix = "th";
        if (localTime.getDayOfMonth() == 1 || localTime.getDayOfMonth() == 21 || localTime.getDayOfMonth() == 31)
            suffix = "st";
        else if (localTime.getDayOfMonth() == 2 || localTime.getDayOfMonth() == 22)
            suffix = "nd";
        else if (localTime.getDayOfMonth() == 3 || localTime.getDayOfMonth() == 23)
            suffix = "rd";

        // With the year, the result is the weekday abbreviation, the month abbreviation and the
        // day with its suffix, then a comma and the four-digit year; the dots after EEE and MMM
        // are literal text in the pattern.
        if (includeYear) {
            DateTimeFormatter dayFormatter = DateTimeFormat.forPattern("EEE. MMM. d");
            DateTimeFormatter yearFormatter = DateTimeFormat.forPattern("yyyy");
            return localTime.toString(dayFormatter) + suffix + ", " + localTime.toString(yearFormatter);
        }
        return localTime.toString(DateTimeFormat.forPattern("EEE. MMM. d")) + suffix;
    }

    /** Formats the given UTC timestamp as a time of day in the campus timezone. */
    public static String formatCampusTime(String stringDate){

        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        DateTimeZone.setDefault(mainTimeZone);
        DateTime date = new DateTime();
        date = DateTime.parse(stringDate, formatter);

        // Fallback offset of -5 hours applies whenever no user is loaded.
        int userTimezoneOffsetHours = -5;
        if (AppMediator.getInstance().getUser() != null){
            userTimezoneOffsetHours = AppMediator.getInstance().getCampus().timezone_offset_minutes/60;
        }
        DateTimeZone userTimeZone = DateTimeZone.forOffsetHours(userTimezoneOffsetHours);

        DateTime localTime = date.withZone(userTimeZone);
        return localTime.toString(DateTimeFormat.forPattern("h:mm a"));
    }

    /** Determine if the given date time object is today's date. */
    public static boolean isToday(DateTime date){
        // LocalDate.now() uses Joda's default zone, which the parsing methods here set to UTC,
        // while new LocalDate(date) takes the calendar date in the date's own zone; equal dates
        // compare as 0.
        LocalDate today = LocalDate.now();
        LocalDate localDate = new LocalDate(date);
        int diff = today.compareTo(localDate);
        if (diff ==0)
            return true;

        return false;
    }

    public static void clearCache(Context context) {
        try {
            // Removes the cache directory itself along with its contents, because deleteRecursive
            // deletes a directory after its children; the boolean result and any exception are
            // dropped.
            File dir = context.getCacheDir();
            deleteRecursive(dir);
        } catch (Exception e) {e.printStackTrace();}
    }

    public static boolean deleteRecursive(File dir) {
        // Depth-first: children are deleted before their directory, since File.delete fails on a
        // non-empty directory. The first failure stops the walk and returns false, leaving later
        // entries in place; a null or non-existent path returns false.
        if (dir!= null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursive(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
            return dir.delete();

        else
            return false;
    }

    public static boolean isValidEmail(String email)
    {
        if(email.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$"))
        {
            return true;
        }
        return false;
    }

    public static String getCardType(String cardNumber){

        // An unmatched prefix returns this empty string, while empty or one-character input
        // returns "Credit Card": "9999" gives "" and "6" gives "Credit Card".
        String ret = "";

        if (cardNumber.equalsIgnoreCase("")){
            return "Credit Card";
        }

        if (cardNumber.length() < 2)
            return "Credit Card";

        String first = cardNumber.substring(0,1);
        String firstTwo = cardNumber.substring(0,2);

        // Same prefix order as getCardIconResource: a leading "4" gives "VISA"; "22" to "26", "50"
        // to "55" and "67" give "MC"; "34" and "37" give "AMEX"; "60", "64" and "65" give "DS".
        if ( first.equalsIgnoreCase("4")){
            ret = "VISA";
        }
        else if (firstTwo.equalsIgnoreCase("50") || firstTwo.equalsIgnoreCase("51") || firstTwo.equalsIgnoreCase("52") || firstTwo.equalsIgnoreCase("53") || firstTwo.equalsIgnoreCase("54") || firstTwo.equalsIgnoreCase("55") ||
            firstTwo.equalsIgnoreCase("22") || firstTwo.equalsIgnoreCase("23") || firstTwo.equalsIgnoreCase("24") || firstTwo.equalsIgnoreCase("25") || firstTwo.equalsIgnoreCase("26") || firstTwo.equalsIgnoreCase("67") ){
            ret = "MC";
        }
        else if (firstTwo.equalsIgnoreCase("34") || firstTwo.equalsIgnoreCase("37") ){
            ret = "AMEX";
        }
        else if (firstTwo.equalsIgnoreCase("60") || firstTwo.equalsIgnoreCase("64") || firstTwo.equalsIgnoreCase("65") ){
            ret = "DS";
        }
        return ret;
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the manifest label is a literal string and not a resource; in that
        // case the literal is read from nonLocalizedLabel.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    public static void log(String message) {
    }

    public static void readDebugFlag(Context context){
        // control from settings
        boolean settingFlag = AppMediator.getInstance().messagesLoaded;
    }

    /**
     * Passes the message both to log and to CrashReporter's log, so every message shown through
     * showToast is also recorded there.
     */
    public static void logMessage(String message){
        log(message);
        CrashReporter.getInstance().log(message);
    }

    /**
     * Hands the exception object itself to CrashReporter, not only its message.
     */
    public static void logException(Exception e) {

        log("exception: " + e.getMessage());

        CrashReporter.getInstance().recordException(e);
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity; a Context
     * that is not a wrapper, or a chain that ends without an Activity, yields null. The Activity
     * test sits inside the wrapper branch because Activity is itself a ContextWrapper.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            } else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }

    public static String getButtonText(Button button) {

        if (button == null)
            return "";

        if (button.getText() == null)
            return "";

        // String.valueOf turns the CharSequence into a plain String; a null button and null text
        // both give "". getTextViewText below follows the same rules.
        return String.valueOf(button.getText());
    }

    public static String getTextViewText(TextView textview) {

        if (textview == null)
            return "";

        if (textview.getText() == null)
            return "";

        return String.valueOf(textview.getText());
    }

    /**
     * The error and success helpers differ only in the success flag, which picks the color and the
     * spoken prefix; only showShortSuccessToast asks for LENGTH_SHORT.
     */
    public static void showErrorToast(String message){
        showToast(message, Toast.LENGTH_LONG, false);
    }

    public static void showSuccessToast(String message){
        showToast(message, Toast.LENGTH_LONG, true);
    }

    public static void showShortSuccessToast(String message){
        showToast(message, Toast.LENGTH_SHORT, true);
    }

    public static void showToast(String message, int duration, boolean success){
        // Logged before any display, so the message is recorded even if building the banner
        // throws.
        logMessage(message);

        boolean useLongDuration = AppMediator.getInstance().isExtendedNotificationDuration();

        // the banner takes the asked duration; the notification setting makes it long and adds a
        // repeat
        int displayDuration = duration;
        // show() is called on the same builder this many times: twice normally, three times with
        // the extended setting, which also turns a short request into LENGTH_LONG.
        int showCount = 2;
        if (useLongDuration) {
            displayDuration = Toast.LENGTH_LONG;
            showCount = 3;
        }

        // With accessibility on, the text states the kind of message as well as the color: "Saved"
        // becomes "Success: Saved".
        if (AccessibilityUtils.isAccessibilityEnabled()) {
            String messageType = success ? "Success: " : "Error: ";
            message = messageType + message;
        }

        // set the color
        int backgroundColor = R.color.bannerErrorForeground;
        if (success) {
            backgroundColor = R.color.bannerSuccessForeground;
        }

        // backgroundColor holds a resource id up to here. The custom-theme branch replaces it with
        // an accent color value directly, and the other branch resolves the id to an ARGB int
        // through resolveColor, so only a resolved color reaches setBackgroundColor.
        if (AccessibilityUtils.getInstance().isCustomThemeEnabled()) {
            backgroundColor = AccessibilityUtils.getInstance().getAccentColor();
        } else {
            backgroundColor = resolveColor(backgroundColor);
        }

        try {
            // Uses the application context from MyApplication, so callers pass no Context; any
            // exception while building or showing is caught and logged instead of reaching the
            // caller.
            ToastBanner.Builder style = new ToastBanner.Builder(MyApplication.getAppContext())
                    .setMessage(message)
                    .setTextColor(Color.WHITE)
                    .setBackgroundColor(backgroundColor)
                    .setDuration(displayDuration)
                    .setPadding(5)
                    .applyDefaults()
                    .setGravity(Gravity.TOP);

            for (int i = 0; i < showCount; i++){
                style.show();
            }
        }
        catch (Exception e){

            logMessage("display success toast exception " + e.getMessage());
        }
    }

    /** Parse the string into a long value.  Return 0 if could not parse */
    public static long parseLongSafe(String input) {
        // "12" gives 12, while null, empty, "12.5" and values outside the long range all give 0,
        // so a 0 result does not tell bad input from a real zero.
        if (input == null || input.length()==0)
            return 0;

        long value = 0;
        try {
            value = Long.parseLong(input);
        }
        catch (Exception e){
            //ignore
        }
        return value;
    }

    public static int parseAmountCents(String textAmount) {
        // ensure that the decimal point didn't slip into the input
        String amount = textAmount.replaceAll("\\.", "");

        // default to 0, in case the amount can't be parsed properly
        int amountCents = 0;
        try {
            // Every dot is removed before parsing, so "12.50" becomes "1250" and yields 1250
            // cents; input that still is not an integer, or that is out of int range, yields 0.
            amountCents = Integer.parseInt(amount);
        }
        catch (Exception e){
            // ignore
        }
        return amountCents;
    }

    public static String validatePassword(String pw, String firstName, String lastName, String email){
        // An empty string means the password passed every check; otherwise this holds the message
        // of the first check that failed.
        String validationString = "";

        try {
            // Checks run in this order and stop at the first exception: "abcdef" passes the
            // lowercase test and fails the uppercase one, so only the uppercase message comes
            // back.
            validateHasLowercase(pw);
            validateHasUppercase(pw);
            validateHasDigit(pw);
            validateNotContainsEmail(pw, email);
            validateNotContainsName(pw, firstName);
            validateNotContainsName(pw, lastName);

        } catch (Exception ve) {
            validationString = ve.getMessage();
        }
        return validationString;
    }

    public static void validateHasLowercase(String pw) throws Exception{
        // matches must cover the whole string, hence the leading and trailing .*; the uppercase
        // and digit checks work the same way.
        if (!pw.matches(".*[a-z]+.*"))
            throw new Exception("Password must contain a lowercase letter. Please add one.");
    }

    public static void validateHasUppercase(String pw) throws Exception{
        if (!pw.matches(".*[A-Z]+.*"))
            throw new Exception("Password must contain an UPPERCASE letter. Please add one.");
    }

    public static void validateHasDigit(String pw) throws Exception{
        if (!pw.matches(".*[0-9]+.*"))
            throw new Exception("Password must contain a number. Please add one.");
    }

    public static void validateNotContainsEmail(String pw, String email) throws Exception{

        // check to see if password contains email address (minus the @domain)
        int index = email.indexOf("@");
        // Stays empty when there is no '@' or it is the first character. An empty string is
        // contained in any password, so in that case only the length test below prevents a throw.
        String emailWithoutDomain = "";
        if (index > 0){
            emailWithoutDomain = email.substring(0, index);
        }
        if (pw.toLowerCase().contains(emailWithoutDomain.toLowerCase())) {
            if (emailWithoutDomain.length() > 4) {
                throw new Exception("Password cannot contain your email address.");
            }
        }
    }

    public static void validateNotContainsName(String pw, String name) throws Exception{
        if (pw.toLowerCase().contains(name.toLowerCase())) {
            // Names of 3 characters or fewer are ignored; a name of 4 or more letters is rejected
            // in any letter case.
            if (name.length() > 3) {
                throw new Exception("Password cannot contain your name.");
            }
        }
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static boolean fileExists(String filename) {
        // The path is built inside the app's internal files directory, so callers pass a file name
        // relative to it.
        String path = getFilePath(filename);
        File file = new File(path);

        return file.exists();
    }

    public static void deleteFile(String filename) {
        try {

            // A missing file does nothing, and a failed delete is only logged, never thrown.
            String path = getFilePath(filename);
            File file = new File(path);

            if (file.exists()) {

                boolean deleted = file.delete();
                if (deleted) {
                    log("file Deleted :" + path);
                } else {
                    log("file not Deleted :" + path);
                }
            }
        } catch (Exception e) {
            log("Could not delete file for " + filename);
        }
    }

    public static String getFilesDirPath() {
        File dir = MyApplication.getAppContext().getFilesDir();
        // The trailing slash lets getFilePath append a file name by plain concatenation.
        String absPath = dir.getAbsolutePath() + "/";
        return absPath;
    }

    public static String getFilePath(String filename) {
        String path = getFilesDirPath() + filename;
        return path;
    }

    /** Tint the progress dialog's spinner with the theme color. */
    public static void setDialogSpinnerColor(Activity activity, ProgressDialog mProgressDialog) {
        if (activity == null || mProgressDialog == null) {
            return;
        }
        try {
            // A throwaway ProgressBar supplies the theme's default indeterminate drawable;
            // mutate() gives this copy its own state, so the color filter does not alter other
            // users of the same drawable.
            ProgressBar p = new ProgressBar(activity);
            Drawable drawable = p.getIndeterminateDrawable().mutate();
            // SRC_IN keeps the drawable's shape and alpha and replaces its color with the primary
            // theme color.
            drawable.setColorFilter(ThemeColors.getPrimaryColor(), PorterDuff.Mode.SRC_IN);
            mProgressDialog.setIndeterminateDrawable(drawable);
        }
        catch (Exception e){

        }
    }

    public static void performHapticFeedback(Activity activity, RelativeLayout buttonLayout) {
        if (buttonLayout != null)
            try {
                // A null layout does nothing, and any failure to perform the long-press feedback
                // is swallowed.
                buttonLayout.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            } catch (Exception e) {
            }
    }

    /** Hides the soft keyboard shown for the screen whose root layout is given. */
    public static void hideKeyboard(Activity activity, RelativeLayout rootLayout) {
        // hideSoftInputFromWindow needs the token of the window holding the input, taken here from
        // the root layout; a null layout leaves the keyboard as it is, and activity must not be
        // null.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && rootLayout != null) {
            imm.hideSoftInputFromWindow(rootLayout.getWindowToken(), 0);
        }
    }

    public static String getCurrentDateString() {
        String startDate = null;

        try {
            // Uses java.text with the device's default time zone, not the Joda default set
            // elsewhere, and yields yyyy-MM-dd; null is returned only if formatting throws.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date date = new Date();
            startDate = dateFormat.format(date);
        }
        catch (Exception e){

        }
        return startDate;
    }

    /** Set the textviews text size to default (16 sp) */
    public static void setTextSizeDefault(TextView textview){
        // SP units scale with the user's font-size setting as well as screen density.
        textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
    }

    public static String getGreeting() {
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        DateTimeZone.setDefault(mainTimeZone);
        DateTime currentTime = new DateTime();

        // Current hour in the campus offset, with a -5 fallback when no user is loaded: 20:00 UTC
        // with offset -5 gives hour 15 and "Good Afternoon".
        int userTimezoneOffsetHours = -5;
        if (AppMediator.getInstance().getUser() != null){
            userTimezoneOffsetHours = AppMediator.getInstance().getCampus().timezone_offset_minutes/60;
        }
        DateTimeZone userTimeZone = DateTimeZone.forOffsetHours(userTimezoneOffsetHours);
        DateTime localTime = currentTime.withZone(userTimeZone);

        int hour = localTime.getHourOfDay();

        String greeting = "Hello";
        // Hours 0-2 give "Late Night", 3-11 morning, 12-16 afternoon and 17-23 evening; every hour
        // takes one branch, so the initial "Hello" is always replaced.
        if (hour < 3){
            greeting = "Late Night";
        }
        else if (hour < 12){
            greeting = "Good Morning";
        }
        else if (hour < 17){
            greeting = "Good Afternoon";
        }
        else {
            greeting = "Good Evening";
        }
        return greeting;
    }

    public static boolean isLightColor(String RGB) {
        boolean isLight = false;
        try {
            // Expects six hex digits without '#'. For "FFFFFF", each channel's 255 is weighted by
            // 0.3, 0.59 and 0.11; the sum is 255, divided by 255 it gives 1.0, so the color is
            // light. "000000" gives 0.0. Short or non-hex input, or a value that already starts
            // with '#', throws inside the try and counts as not light.
            RGB = "#" + RGB;
            double value = ((Integer.valueOf(RGB.substring(1, 3), 16) * 0.3)
                    + (Integer.valueOf(RGB.substring(3, 5), 16) * 0.59)
                    + (Integer.valueOf(RGB.substring(5, 7), 16) * 0.11)) / 255;

            if (value > 0.5) {
                isLight = true;
            }
        }
        catch (Exception e){

        }
        return isLight;
    }

    public static float getDensityScale(Activity activity){
        if (activity == null)
            return 1;

        // scale relative to xxhdpi (480 dpi)
        final int XXHDPI_DENSITY = 480;

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        // 480 dpi gives 1.0 and 320 dpi about 0.67; a null activity returns 1.
        float scale = (float)metrics.densityDpi / XXHDPI_DENSITY;

        return scale;
    }

    @SuppressLint("DefaultLocale")
    public static Bitmap scaleBitmap(Bitmap input, int width, int height){
        // try to scale the bitmaps properly
        Matrix m = new Matrix();
        // ScaleToFit.CENTER keeps the aspect ratio and fits inside the target box, so a 200x100
        // bitmap asked for 100x100 comes out 100x50; the true flag filters while scaling.
        m.setRectToRect(new RectF(0, 0, input.getWidth(), input.getHeight()), new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        Bitmap scaled = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), m, true);

        return scaled;
    }

    /** Returns the width of the default display in pixels. */
    public static int getScreenWidth(Activity activity) {
        // Reads the size of the default display; the width is also logged at error level under the
        // tag "Width".
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        Log.e("Width", "" + width);
        return width;
    }

    public static float dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        // Multiplies by the display density: 16 dp at a density of 3.0 gives 48 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    /**
     * The white brand color makes isLightColor return true, so this gives dark icons on a light
     * bar.
     */
    public static void applyDefaultWindowColors(Activity activity){

        Campus campus = new Campus();
        // No leading '#', since isLightColor and applyWindowColors add it themselves.
        campus.brand_hexcolor_navbar_background = "FFFFFF";

        applyWindowColors(activity, campus);

    }

    public static void applyStatusBarFromSettings(Activity activity){

        // A null campus from AppMediator takes the DEFAULT_COLOR branch of applyWindowColors.
        applyWindowColors(activity, AppMediator.getInstance().getCampus());
    }

    public static void applyWindowColors(Activity activity, Campus campus) {

        try {

        Window window = activity.getWindow();
        View decor = window.getDecorView();

            // Without this flag the window does not draw the colors set by setStatusBarColor and
            // setNavigationBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // set default colors
        int statusBarIconColor = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

        if (campus != null){
            // set the campus colors in the navigation bar
            if (campus.brand_hexcolor_navbar_background != null && campus.brand_hexcolor_navbar_background.length() > 0){


                boolean backgroundIsLight = isLightColor(campus.brand_hexcolor_navbar_background);
                // Both bars use the same 0.9 adjustment of the campus color. '#' is prepended
                // before Color.parseColor, which throws IllegalArgumentException on a malformed
                // value; the catch then skips the rest of the method, including applyThemeColors.
                String statusBarColorHex = EditTextStyler.adjustBrightness(campus.brand_hexcolor_navbar_background, 0.9);
                String navBarColorHex =  EditTextStyler.adjustBrightness(campus.brand_hexcolor_navbar_background, 0.9);
                int statusBarColor = Color.parseColor("#" + statusBarColorHex); // #RRGGBB
                int navBarColor = Color.parseColor("#" + navBarColorHex); // #RRGGBB

                // Because isLightColor returns true above 0.5 luminance, this branch takes bright
                // backgrounds. The LIGHT flags request dark system-bar icons, and the
                // navigation-bar flag is only added on API 26 and later.
                if (backgroundIsLight) {
                    // make the icons dark
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        statusBarIconColor = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR ;
                    } else {
                        statusBarIconColor = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                    }
                    decor.setSystemUiVisibility(statusBarIconColor);
                }
                else {
                    // make the icons light
                    statusBarIconColor = 0;
                    // setSystemUiVisibility replaces the whole flag set, so 0 clears both LIGHT
                    // flags and leaves light icons on a dark background.
                    decor.setSystemUiVisibility(statusBarIconColor);
                }

                window.setStatusBarColor(statusBarColor);
                window.setNavigationBarColor(navBarColor);
            }
        }
        else {
            // No campus: both bars take DEFAULT_COLOR with dark status-bar icons. A campus with an
            // empty color changes neither the bar colors nor the icon flags.
            statusBarIconColor = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            activity.getWindow().setNavigationBarColor(Color.parseColor(Utilities.DEFAULT_COLOR));
            activity.getWindow().setStatusBarColor(Color.parseColor(Utilities.DEFAULT_COLOR));
            decor.setSystemUiVisibility(statusBarIconColor);
        }
        // Runs last, so a custom accessibility theme overwrites whatever colors and flags the
        // campus branch set; it does not run if anything above throws.
        applyThemeColors(activity, decor);
        }
        catch (Exception e){
        }
    }

    public static boolean hasVisibleText(TextView textView){

        // INVISIBLE or GONE views count as having no text even when text is set.
        return (textView != null && textView.getText() != null && textView.getText().length() > 0 && textView.getVisibility()== View.VISIBLE);
    }

    public static void animateTextColor(final TextView view, int duration, int colorFrom, int colorTo) {

        if (view == null)
            return;

        // Colors must be ARGB ints, not resource ids; ArgbEvaluator interpolates each channel
        // separately and yields an Integer, which the cast in the listener relies on.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(duration); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                view.setTextColor((int) animator.getAnimatedValue());
            }

        });
        colorAnimation.start();
    }

    /**
     * fromZero starts the fade at transparent; otherwise it continues from the current alpha, so a
     * half-faded view only animates the rest. The view is made VISIBLE first because alpha changes
     * do not show on a GONE view.
     */
    public static void fadeIn(final View view, final int duration, final boolean fromZero) {

        if (view == null)
            return;

        if (fromZero)
            view.setAlpha(0f);

        view.setVisibility(View.VISIBLE);
        // The empty listener replaces any listener left on this view's shared
        // ViewPropertyAnimator, such as the one fadeOut installs, so that listener cannot set the
        // view to GONE when this fade-in ends.
        view.animate()
                .alpha(1f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
    }

    public static void fadeOut(final View view, final int duration, final boolean resetAlpha) {

        if (view == null)
            return;

        if (resetAlpha)
            view.setAlpha(1f);

        // The view becomes GONE only when the fade ends, so it keeps its layout space during the
        // animation; a later fadeIn on the same view replaces this listener.
        view.animate()
                .alpha(0f)
                .setDuration(duration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                    }
                });
    }

    public static void applyThemeColors(Activity activity, View decorView) {

        // Does nothing unless the custom theme is enabled; then both bars take the theme's system
        // bar color with dark icons, and the navigation-bar flag is added only from API 26.
        boolean accessibilityOn = AccessibilityUtils.isCustomThemeEnabled();
        if (accessibilityOn) {
            AccessibilityUtils.getInstance().getAccentColor();
            int color = AccessibilityUtils.getInstance().getSystemBarColor();

            int statusBarIconColor = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                statusBarIconColor = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR ;
            } else {
                statusBarIconColor = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }

            activity.getWindow().setNavigationBarColor(color);
            activity.getWindow().setStatusBarColor(color);
            decorView.setSystemUiVisibility(statusBarIconColor);
        }
    }

    public static boolean isTodayDate(String date) {
        boolean isToday = true;
        // Null or empty input counts as today. Otherwise the string must be yyyy-MM-dd with no
        // time part, and it is compared with the current date in the campus time zone.
        if (date == null || date.length() == 0) {
            return isToday;
        }
        LocalDate dateToCompare = LocalDate.parse(date, DateTimeFormat.forPattern("yyyy-MM-dd"));
        LocalDate todayDate = getLocalToday();
        isToday = (todayDate.compareTo(dateToCompare) == 0);
        return isToday;
    }

    public static LocalDate getLocalToday() {
        // Uses the campus zone ID string, unlike the formatting methods, which use the hour
        // offset; with no campus the date comes from Joda's default zone.
        Campus campus = AppMediator.getInstance().getCampus();
        if (campus == null) {
            return LocalDate.now();
        }

        LocalDate todayDate = DateTime.now(DateTimeZone.forID(campus.timezone)).toLocalDate();
        return todayDate;
    }

    public static boolean isTodayString(String dateString) {

        // get the right formatter for UTC time
        DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
        DateTimeZone mainTimeZone = DateTimeZone.UTC;
        // Parsed as UTC through the default zone; isToday then compares that date with today in
        // UTC, so this check follows the UTC calendar date, not the campus one.
        DateTimeZone.setDefault(mainTimeZone);
        DateTime date = new DateTime();
        date = DateTime.parse(dateString, formatter);

        return isToday(date);
    }

    public static int resolveColor(int colorId) {
        Context context = MyApplication.getAppContext();
        // Turns a color resource id into an ARGB int using the application context, so no Activity
        // is needed.
        return ContextCompat.getColor(context, colorId);
    }

    public static void simulateTouch(final EditText editText){
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; the touch is sent 100 ms later.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (editText == null) {
                        return;
                    }
                    // dispatchTouchEvent delivers the DOWN and UP pair straight to this view at
                    // its top-left corner, bypassing the parent's hit testing; any failure is
                    // swallowed by the catch.
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    editText.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
                catch (Exception e){
                    // do nothing
                }
            }
        },100);
    }
}
