package com.tellavan.wonderros.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.tellavan.wonderros.activity.SearchDeviceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves what a video view shows as a photo.
 */
public class DisplayUtils {

    /**
     * Draws the WebView into a JPEG named by the time in SearchDeviceActivity.photofile_path; true when saved.
     */
    public static boolean getBitmap(WebView webView) {
        if (webView == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        File dir = new File(SearchDeviceActivity.photofile_path);
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".jpg"))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
