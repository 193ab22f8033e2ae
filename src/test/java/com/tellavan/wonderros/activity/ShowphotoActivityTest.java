/*
 * A Robolectric test of the photo viewer. It writes a 64x48 JPEG named IMG_01.jpg into
 * SearchDeviceActivity.photofile_path, then opens ShowphotoActivity with the extra photodata set
 * to "IMG_01" with no extension. It checks that the ImageView holds a bitmap 64 pixels wide and
 * that tapping the image finishes the activity.
 */
package com.tellavan.wonderros.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.tellavan.wonderros.PhotoFolder;
import com.tellavan.wonderros.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowphotoActivityTest {

    @Rule
    public PhotoFolder photos = new PhotoFolder();

    @Test
    public void showsThePhotoNamedByItsExtraAndClosesOnATap() throws Exception {
        File dir = new File(SearchDeviceActivity.photofile_path);
        // mkdirs creates the photo folder in case it does not exist yet; its return value is
        // ignored.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "IMG_01.jpg"))) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShowphotoActivity activity = Robolectric.buildActivity(ShowphotoActivity.class,
                new Intent().putExtra("photodata", "IMG_01")).setup().get();
        ImageView show = activity.findViewById(R.id.showphoto);
        // A width of 64 matches the written file, which shows this photo was decoded rather than
        // some other image.
        assertEquals(64, ((BitmapDrawable) show.getDrawable()).getBitmap().getWidth());
        show.performClick();
        assertTrue(activity.isFinishing());
    }
}
