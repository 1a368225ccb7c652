package com.zalvora.notificationclient;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.ContextCompat;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide singleton holding alert section background colors, plus helpers that store a string
 * set as one tab-joined preference.
 */
public class ZalvoraUtil
{
    /**
     * LinkedHashMap keeps the sections in insertion order, starting with presidential.
     */
    private final Map<String, Integer> sectionsBgColorMap = new LinkedHashMap<String, Integer>();
    private static Context context = null;
    private static ZalvoraUtil instance = null;

    private ZalvoraUtil()
    {

        try
        {
            // Any failure is logged and leaves the map partly filled.
            setAlertListSectionsBgColor();
        }
        catch (Exception e)
        {
            NLog.d(context,"Not able to set map of the color used in the app " + e.toString());
        }
    }


    /**
     * Starts another app's activity, such as the dialer or a mail app for a tel: or mailto: link.
     * A device with no app for the intent gets a log line instead of a crash.
     */
    public static void startActivityIfHandled(Context context, Intent intent)
    {
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Log.d("NotificationClient", "No activity to handle " + intent.getData());
        }
    }

    public static HashSet<String> getPrefsHash(SharedPreferences prefs, String key)
    {
        HashSet<String> ret = new HashSet<String>();

        // A missing or empty value still gives a set holding one empty string. A stored entry that
        // contains a tab reads back as several entries.
        final String[] entries = prefs.getString(key, "").split("\t");
        Collections.addAll(ret, entries);

        return ret;
    }

    public static void putPrefsHash(SharedPreferences.Editor edit, String key, HashSet<String> set)
    {
        // Example: {"a","b"} is stored as "a\tb". The set's iteration order decides the order in
        // the string.
        String str = "";
        for (String s:set)
        {
            if (str.length() != 0)
            {
                str += "\t";
            }
            str += s;
        }
        edit.putString(key, str);
    }

    public synchronized static ZalvoraUtil getInstance(Context context)
    {
        // Every call replaces the shared context, even after the instance exists.
        ZalvoraUtil.context = context;
        if (instance == null)
        {
            // The map is built once, with the context of the first call.
            instance = new ZalvoraUtil();
        }

        return instance;
    }

    private void setAlertListSectionsBgColor()
    {
        sectionsBgColorMap.put(context.getResources().getString(R.string.label_type_presidential),ContextCompat.getColor(context,R.color.presidential_text_bgcolor));
        sectionsBgColorMap.put(context.getResources().getString(R.string.label_type_child_abduction),ContextCompat.getColor(context, R.color.amber_text_bgcolor));
        sectionsBgColorMap.put(context.getResources().getString(R.string.label_type_extereme_IT),ContextCompat.getColor(context, R.color.extreme_text_bgcolor));
        sectionsBgColorMap.put(context.getResources().getString(R.string.label_type_required_mTest),ContextCompat.getColor(context, R.color.requiredmTest_text_bgcolor));
        sectionsBgColorMap.put(context.getResources().getString(R.string.label_type_severe_IT),ContextCompat.getColor(context, R.color.severeIT_text_bgcolor));
    }

    public Map<String, Integer> getAlertListSectionBgColor()
    {
        // Returns the live map, not a copy.
        return this.sectionsBgColorMap;
    }
}
