/*
 * Static helpers for dates, hashing, encoding, and device or network queries, with no shared state
 * beyond a log tag. The date helpers work through Calendar in the default time zone, while
 * dateToString and stringToDate use a fixed Turkish locale. addTimeStringToDate chains those two
 * to replace the clock time of a date. md5Hex and sha1Hex hash the UTF-8 bytes of a string and
 * pass the digest to toHex. The device queries read system services from the given context.
 */
package com.valrevia.ntv.utility;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.ViewConfiguration;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppUtility {

    /**
     * Returns now moved by day days, keeping the time of day. Adding to DAY_OF_WEEK carries into
     * other weeks, so day 1 on a Sunday gives the following Monday.
     */
    public static Date getDateForDayOfWeekIncremental(int day)
    {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);

        if(day != 0) {
            cal.add(Calendar.DAY_OF_WEEK, day);
        }

        return cal.getTime();
    }

    /**
     * Maps the weekday to a Monday-based index from 0 to 6. Sunday matches none of the branches
     * and keeps the default 6; a Wednesday gives 2.
     */
    public static int getIndexForDayOfWeek(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int current = 6;

        if (dayOfWeek == Calendar.MONDAY)
            current = 0;
        else if (dayOfWeek == Calendar.TUESDAY)
            current = 1;
        else if (dayOfWeek == Calendar.WEDNESDAY)
            current = 2;
        else if (dayOfWeek == Calendar.THURSDAY)
            current = 3;
        else if (dayOfWeek == Calendar.FRIDAY)
            current = 4;
        else if (dayOfWeek == Calendar.SATURDAY)
            current = 5;

        return current;
    }

    /**
     * Returns the date in the current Monday-to-Sunday week whose weekday number is day, where
     * Monday is 1 and Sunday 7, keeping the time of day. On a Thursday (current 4), day 1 gives
     * diff -3, three days back, and day 7 gives three days ahead. Values outside 1 to 7 land
     * outside this week.
     */
    public static Date getDateForDayOfWeek(int day)
    {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Sunday stays at 7, so the week runs Monday to Sunday rather than in Calendar's
        // Sunday-first order.
        int current = 7;

        if (dayOfWeek == Calendar.MONDAY)
            current = 1;
        else if (dayOfWeek == Calendar.TUESDAY)
            current = 2;
        else if (dayOfWeek == Calendar.WEDNESDAY)
            current = 3;
        else if (dayOfWeek == Calendar.THURSDAY)
            current = 4;
        else if (dayOfWeek == Calendar.FRIDAY)
            current = 5;
        else if (dayOfWeek == Calendar.SATURDAY)
            current = 6;

        int diff = day - current;

        if(diff != 0) {
            cal.add(Calendar.DAY_OF_WEEK, diff);
        }

        return cal.getTime();
    }

    /**
     * Keeps only the calendar day of date and sets its time to timeStringHHmm, such as "14:30".
     * The string round trip drops seconds and milliseconds, and a time string that fails to parse
     * makes stringToDate return null.
     */
    public static Date addTimeStringToDate(Date date, String timeStringHHmm)
    {
        String str = dateToString(date, "yyyy.MM.dd");
        str += " " + timeStringHHmm;
        return stringToDate(str, "yyyy.MM.dd HH:mm");
    }

    /**
     * Returns the 16-byte MD5 digest of the string's UTF-8 bytes. If the charset or algorithm is
     * unavailable, it prints the stack trace and returns null.
     */
    public static byte[] md5(String s) {
        byte[] result = null;

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
            result = digest.digest();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Same as md5 but gives the 20-byte SHA-1 digest, with the same null result on failure.
     */
    public static byte[] sha1(String s)
    {
        byte[] result = null;

        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");
            digest.reset();
            digest.update(s.getBytes("UTF-8"));
            result = digest.digest();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes two upper-case hex digits per byte, so a 16-byte digest becomes 32 characters. %02X
     * prints a negative byte as its unsigned value, so -1 becomes "FF".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * A null digest from a failed hash passes through as a null string instead of reaching toHex.
     */
    public static String md5Hex(String s) {
        byte[] bytes = md5(s);
        String r = null;
        if(bytes != null)
            r = toHex(bytes);
        return r;
    }

    public static String sha1Hex(String s)
    {
        byte[] bytes = sha1(s);
        String r = null;
        if(bytes != null)
            r = toHex(bytes);
        return r;
    }

    //Internet bağlantısının aktif olup olmadığı kontrol ediliyor
    public static boolean haveNetworkConnection(Context c) {
        // Scans every network the manager reports and returns true if any entry of type WIFI or
        // MOBILE is connected; other types are ignored. Each WIFI or MOBILE entry also prints its
        // state to standard output.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected()) {
                    haveConnectedWifi = true;
                    System.out.println("WIFI CONNECTION AVAILABLE");
                } else {
                    System.out.println("WIFI CONNECTION NOT AVAILABLE");
                }
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected()) {
                    haveConnectedMobile = true;
                    System.out.println("MOBILE INTERNET CONNECTION AVAILABLE");
                } else {
                    System.out.println("MOBILE INTERNET CONNECTION NOT AVAILABLE");
                }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Encodes the string's bytes in the named charset, or in the platform default when charset is
     * null. An unknown charset leaves data null, so the method returns null. Base64.DEFAULT wraps
     * long output and ends it with a newline.
     */
    public static String base64String(String s, String charset)
    {
        byte[] data = null;
        try {
            if(charset != null)
                data = s.getBytes(charset);
            else
                data = s.getBytes();
        } catch (UnsupportedEncodingException e) {

        }
        String base64 = null;
        if(data != null)
            base64 = Base64.encodeToString(data, Base64.DEFAULT);
        return base64;
    }


    /**
     * Log tag for the conversion failures in dateToString and stringToDate.
     */
    private static final String lib_tag = "AppUtility";

    public static String dateToString(Date date, String format)
    {
        String s = null;
        try {
            // The Turkish locale decides month and day names for patterns such as MMMM or EEEE.
            // Any exception, such as one from a null date or an invalid pattern, is logged at
            // debug level and null is returned.
            Locale locale = new Locale( "tr", "TR" );
            SimpleDateFormat formatter = new SimpleDateFormat( format, locale );
            s = formatter.format(date);
        }
        catch(Exception e)
        {
            Log.d(lib_tag, "dateToString::" + e.getMessage());
        }
        return s;
    }

    /**
     * Parses with the same Turkish locale and returns null after a debug log when the string does
     * not match format. SimpleDateFormat is lenient by default, so a day 32 in January rolls into
     * February instead of failing.
     */
    public static Date stringToDate(String dateString, String format)
    {
        Date r = null;
        try {
            Locale locale = new Locale( "tr", "TR" );
            SimpleDateFormat formatter = new SimpleDateFormat( format, locale );
            r = formatter.parse(dateString);
        }
        catch(Exception e)
        {
            Log.d(lib_tag, "stringToDate::" + e.getMessage());
        }
        return r;
    }

    /**
     * Does the arithmetic on a fresh Calendar and returns a new Date. calendarField is a Calendar
     * constant such as Calendar.HOUR, and a negative amount moves back in time.
     */
    public static Date addToDate(Date date, int calendarField, int amount)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /**
     * Same as addToDate but starts from the current time.
     */
    public static Date addToNow(int calendarField, int amount)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    //Bağlantı tipi belirlenir
    public static String getConnectionInterface(Context context)
    {
        // Only the active network's type is examined, unlike haveNetworkConnection, which scans
        // every network. Whether that network is connected is not checked here.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Anything other than mobile or wifi, no active network included, reports "Other" with a
        // capital O. Callers comparing strings must match it exactly.
        if(activeNetwork == null)
            return "Other";
        else if(activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
            return "mobile";
        else if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            return "wifi";
        else
            return "Other";
    }

    //========================================================================================================================
    //Android ID veya IMEI değerleri türetiliyor
    public static String getAndroidId(Context context)
    {
        // Stays at "0000" only if the lookup throws; a null from Settings is returned as null.
        String androidId = "0000";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        catch (Exception ex)
        {
        }
        return androidId;
    }

    public static String getIMEI(Context context)
    {
        // getDeviceId can throw a SecurityException without the phone-state permission, and a
        // missing telephony service causes a null dereference. Both are caught, leaving "0000".
        String imei = "0000";
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = telephonyManager.getDeviceId();
        }
        catch (Exception ex)
        {
        }
        return imei;
    }
    //========================================================================================================================

    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits; large and xlarge layouts count as a tablet, while small
        // and normal do not, because the size constants increase from small to xlarge.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean hasHardWareMenuButton(Context context)
    {
        // Before Honeycomb a menu button is assumed to exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            return true;

        // Honeycomb devices are assumed to have none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return false;

        // From ICS on this is exposed to developers, so we can ask.
        ViewConfiguration config = ViewConfiguration.get(context);
        return config.hasPermanentMenuKey();
    }

    /**
     * Treats any device without an x86 ABI as ARM. Below API 21 only the primary Build.CPU_ABI is
     * compared. From API 21, an exact "x86" anywhere in SUPPORTED_ABIS returns false, while a list
     * holding only "x86_64" still returns true.
     */
    public static boolean checkArmCpu()
    {
        if(Build.VERSION.SDK_INT < 21)
        {
            if(!Build.CPU_ABI.equals("x86"))
                return true;
            else
                return false;

        }

        String[] abis = Build.SUPPORTED_ABIS;
        if(abis != null && abis.length > 0)
        {
            for(String item : abis)
            {
                if("x86".equals(item))
                    return false;
            }


        }


        return true;
    }

}
