/*
 * Renders a WebView's current content onto a bitmap of the same size, picks the next photo number
 * by scanning the folder, and writes the image as a JPEG at quality 90. Every failure path returns
 * false instead of throwing.
 */
package com.tellavan.wonderros.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.WebView;

import com.tellavan.wonderros.activity.SearchDeviceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Saves what a video view shows as a photo.
 */
public class DisplayUtils {

    /**
     * Draws the WebView into a JPEG in SearchDeviceActivity.photofile_path; true when saved.
     */
    public static boolean getBitmap(WebView webView) {
        // A view that has not been laid out yet has zero size, and createBitmap rejects a zero
        // width or height.
        if (webView == null || webView.getWidth() <= 0 || webView.getHeight() <= 0) {
            return false;
        }
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
        webView.draw(new Canvas(bitmap));
        File dir = new File(SearchDeviceActivity.photofile_path);
        // The result is ignored; mkdirs returns false when the folder already exists, which is the
        // normal case.
        dir.mkdirs();
        // Named as the screens that save snapshots name theirs: "IMG _07  12-30-05.jpg", one above the highest number.
        int count = 1;
        try {
            // listFiles returns null if the folder cannot be read, and the resulting exception is
            // caught below, so the method returns false.
            for (File photo : dir.listFiles()) {
                String name = photo.getName();
                // The number is the text between the first underscore and the first double space;
                // "IMG _07  12-30-05.jpg" gives 7, so count becomes 8. Any file without that shape
                // throws, which aborts the save.
                count = Math.max(count, Integer.parseInt(name.substring(name.indexOf("_") + 1, name.indexOf("  "))) + 1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
        // Numbers below 10 get a leading zero, so 8 becomes "08"; the time is the local hour,
        // minute and second of saving.
        String name = "IMG _" + (count < 10 ? "0" : "") + count + "  " + new SimpleDateFormat("HH-mm-ss").format(new Date()) + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // Returns compress's own result, so a failed encode also reports false;
            // try-with-resources closes the stream either way.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
