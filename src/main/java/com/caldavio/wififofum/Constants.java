/*
 * Central constants for the app: the scan server address, menu item ids and an ads preference key,
 * plus an ad-version check and a lazily fetched server address.
 */
package com.caldavio.wififofum;

import android.content.Context;

import com.caldavio.shared.http.HttpUtils;

import java.io.IOException;
import java.util.HashMap;

public class Constants {

	public static final String SERVER = "https://scans.example";
	public static final int MENU_SHOW_DB_ON_OFF = 1;
	public static final int MENU_SHOW_EXIT = 2;
	public static final int MENU_REFRESH = 3;
	public static final int MENU_TERMS = 5;
    public static final String SHOW_ADS_KEY = "ShowAds";
    private static String server = "";

    /**
     * True when the app name differs from "wififofum", ignoring case.
     */
    public static boolean isAdVersion(Context context)
    {
        return !context.getString(R.string.app_name).equalsIgnoreCase("wififofum");
    }

    /**
     * The first call posts an empty parameter map to SERVER and caches the reply; after an
     * IOException nothing is stored, so the next call posts again.
     */
    public static String server()
    {
        if (server != "")
            return server;
        HashMap<String, String> params = new HashMap<>();
        try {
            server = HttpUtils.getUrlByPost(SERVER,params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return server;
    }
}
