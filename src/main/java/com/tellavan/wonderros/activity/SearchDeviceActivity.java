package com.tellavan.wonderros.activity;

import android.os.Bundle;
import android.os.Environment;

/**
 * Finds the robots of the product picked on the home screen and opens the picked one.
 */
public class SearchDeviceActivity extends TitleActivity {

    public static String photofile_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/WonderRos";
    public static int model = 1;
    public static String WIFI_Name;
    public static String Password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
