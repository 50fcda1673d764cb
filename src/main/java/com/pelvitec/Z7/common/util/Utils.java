package com.pelvitec.Z7.common.util;

import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.util.IOUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers shared by the engine, the providers and the sync code. Calendar months are
 * 0-based, as in java.util.Calendar.
 */
public class Utils {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Logs an incoming binder call of a service adapter. */
    public static void logIpc(String tag, String msg) {
        Z7Logger.v(tag, "IPC: " + msg);
    }

    /** "(1,2,3)" for an SQL IN clause; "()" for an empty list. */
    public static String createINClause(List<Integer> ids) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < ids.size(); i++) {
            sb.append(i > 0 ? "," : "").append(ids.get(i).intValue());
        }
        return sb.append(')').toString();
    }

    /** The ids of a delimited list such as "1,2,3"; blank items are skipped. */
    public static ArrayList<Integer> getIDArrayList(String list, String delimiter) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (String item : getStringAsList(list, delimiter)) {
            ids.add(Integer.valueOf(item));
        }
        return ids;
    }

    /** The trimmed, non-empty items of a delimited string; empty for null. */
    public static ArrayList<String> getStringAsList(String list, String delimiter) {
        ArrayList<String> items = new ArrayList<String>();
        if (list != null) {
            for (String item : list.split(java.util.regex.Pattern.quote(delimiter))) {
                if (item.trim().length() > 0) items.add(item.trim());
            }
        }
        return items;
    }

    public static String getListAsString(List<String> list, String delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            sb.append(sb.length() > 0 ? delimiter : "").append(item);
        }
        return sb.toString();
    }

    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                IOUtils.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Renames, or copies and deletes when the rename fails (another file system). */
    public static void moveFile(File from, File to) throws IOException {
        if (!from.renameTo(to)) {
            copyFile(from, to);
            if (!from.delete()) throw new IOException("Cannot delete " + from);
        }
    }

    public static TimeZone getDeviceTimeZone() {
        return TimeZone.getDefault();
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    public static String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface ni : interfaces == null ? new ArrayList<NetworkInterface>() : Collections.list(interfaces)) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (SocketException e) {
            Z7Logger.w("Utils", "Cannot read the network interfaces", e);
        }
        return null;
    }

    public static Thread runThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.start();
        return thread;
    }

    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Z7Logger.w("Utils", "close failed", e);
            }
        }
    }

    /** The search word without the characters that would break a quoted SQL LIKE term. */
    public static String removeInvalidCharForSql(String s) {
        return s == null ? "" : s.replaceAll("['\"%\\\\;]", "").trim();
    }

    /** Index of the first digit at or after index, or -1. */
    public static int findNextNumber(String s, int index) {
        for (int i = Math.max(index, 0); i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) return i;
        }
        return -1;
    }

    /** Index of the first non-digit at or after index, or -1. */
    public static int findNextNonNumber(String s, int index) {
        for (int i = Math.max(index, 0); i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return i;
        }
        return -1;
    }

    public static void setCalTime(Calendar cal, int hours, int minutes, int seconds, int millis) {
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);
        cal.set(Calendar.MILLISECOND, millis);
    }

    private static long utcDay(int month, int day, int year) {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(year, month, day);
        return cal.getTimeInMillis() / DAY_MS;
    }

    /** Whole days from the first date to the second (negative when the second is earlier). */
    public static int getDaysBetween(int month1, int day1, int year1, int month2, int day2, int year2) {
        return (int) (utcDay(month2, day2, year2) - utcDay(month1, day1, year1));
    }

    /** Number of days of the month. */
    public static int getNumDays(int month, int year) {
        return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int getMonthsBetween(int month1, int year1, int month2, int year2) {
        return (year2 - year1) * 12 + month2 - month1;
    }

    public static Date fillAndGetDate(int year, int month, int day, int hours, int minutes, int seconds, int millis,
            TimeZone timeZone) {
        Calendar cal = Calendar.getInstance(timeZone);
        cal.clear();
        cal.set(year, month, day, hours, minutes, seconds);
        cal.set(Calendar.MILLISECOND, millis);
        return cal.getTime();
    }
}
