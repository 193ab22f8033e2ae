/*
 * Base activity that puts a title bar with back, right and contact buttons above a content frame,
 * and routes subclasses' setContentView calls into that frame. onCreate builds this shell, so a
 * subclass must call super.onCreate before setting its layout; before that, mContentLayout is
 * null. Clicks on the three buttons go to overridable hooks: onBackward, onRightBtn (which calls
 * onRefreshClick) and onContactBtn. The visibility setters let a subclass hide the title or single
 * buttons.
 */
package com.tellavan.wonderros.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellavan.wonderros.R;

public class TitleActivity extends Activity implements View.OnClickListener {

	private ImageButton leftBtn;
	private ImageButton rightBtn;
	private ImageButton contactBtn;
	private TextView mTitleTextView;
	private FrameLayout mContentLayout;
	private LinearLayout titleActivityLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupViews();

	}

	private void setupViews() {
		// Window features must be requested before any content view is installed, so this precedes
		// super.setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 

		// Calls the Activity version directly, because this class's override would inflate into a
		// content frame that has not been looked up yet.
		super.setContentView(R.layout.activity_title);

		titleActivityLayout = (LinearLayout)findViewById(R.id.titleActivity);
		mContentLayout = (FrameLayout) findViewById(R.id.layout_content);
		leftBtn = (ImageButton) findViewById(R.id.left_button);
		rightBtn = (ImageButton) findViewById(R.id.right_button);
		contactBtn = (ImageButton) findViewById(R.id.contact_button);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		contactBtn.setOnClickListener(this);
		

	}
	
	/**
	 * Simulates a tap on the right button, which goes through onClick to onRightBtn.
	 */
	public void rightBtn(boolean clickRightBtn){
		if(clickRightBtn){    
			rightBtn.performClick();    
		}
	}
	
	public void setLeftBtn(boolean isleftBtn){
		if(isleftBtn){
			leftBtn.setImageResource(R.drawable.back_arrow);
		}else{
			leftBtn.setImageResource(R.drawable.help);
		}
	}
	
	
	public void showTitle(boolean isVisible) {
		if(isVisible)
			titleActivityLayout.setVisibility(View.VISIBLE);
		else{
			// INVISIBLE keeps the title's space in the layout, unlike GONE.
			titleActivityLayout.setVisibility(View.INVISIBLE);
		}
		 

	}
	

	public void showLeftBtn(boolean isVisible) {
		if (leftBtn != null) {
			if (isVisible)
				leftBtn.setVisibility(View.VISIBLE);
			else
				leftBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Starts the refresh_anim animation on the right button, or clears it when start is false.
	 */
	public void RefreshBtnAnimStart(boolean start){
		if (start){
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.refresh_anim);
			rightBtn.startAnimation(anim);
		}else{
			rightBtn.clearAnimation();
		}
	}
	
	public void showRightBtn(boolean isVisible) {
		if (rightBtn != null) {
			if (isVisible)
				rightBtn.setVisibility(View.VISIBLE);
			else
				rightBtn.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showContactUsBtn(boolean isVisible) {
		if (contactBtn != null) {
			if (isVisible)
				contactBtn.setVisibility(View.VISIBLE);
			else
				contactBtn.setVisibility(View.INVISIBLE);
		}
	}

	protected void onBackward(View backwardView) {
		finish();
	}

	protected void onContactBtn(View contactView) {

	}

	protected void onRefreshClick() {

	}

	protected void onRightBtn(View forwardView) {
		onRefreshClick();
	}

	/**
	 * Replaces whatever the frame held; onContentChanged is called by hand because the window's
	 * own content view is not replaced.
	 */
	@Override
	public void setContentView(int layoutResID) {
		mContentLayout.removeAllViews();
		View.inflate(this, layoutResID, mContentLayout);
		onContentChanged();
	}

	@Override
	public void setContentView(View view) {
		mContentLayout.removeAllViews();
		mContentLayout.addView(view);
		onContentChanged();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mContentLayout.removeAllViews();
		mContentLayout.addView(view, params);
		onContentChanged();
	}

	/**
	 * Dispatches by view id; a view with any other id is ignored.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.left_button) {
			onBackward(v);
		} else if (id == R.id.right_button) {
			onRightBtn(v);
		} else if (id == R.id.contact_button) {
			onContactBtn(v);
		}

	}

}
