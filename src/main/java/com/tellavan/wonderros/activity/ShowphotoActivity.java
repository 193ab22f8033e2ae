/*
 * Shows one stored photo full screen and closes when it is tapped. The file path is
 * SearchDeviceActivity.photofile_path, then "/", then the "photodata" intent extra, then ".jpg".
 * Screen orientation follows the sensor.
 */
package com.tellavan.wonderros.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tellavan.wonderros.R;

public class ShowphotoActivity extends Activity {
	ImageView show;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showphoto);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		show = (ImageView)findViewById(R.id.showphoto);
		show.setOnClickListener(new Show_Photo_Click());
		Intent intent = getIntent();
		String photo_data = intent.getStringExtra("photodata");

		// decodeFile returns null for a missing or undecodable file, and setImageBitmap(null) then
		// leaves the view empty.
		Bitmap bm = BitmapFactory.decodeFile(SearchDeviceActivity.photofile_path+"/"+photo_data+".jpg");    
		this.show.setImageBitmap(bm);  

	}

	public void DisplayToast(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	class Show_Photo_Click implements View.OnClickListener {

		public void onClick(View v)
		{
			ShowphotoActivity.this.finish();

		}

	}

}
