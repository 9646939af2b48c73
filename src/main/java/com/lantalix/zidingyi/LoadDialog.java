/*
 * A loading dialog that plays the quanquan animation on an image and shows an optional message.
 * The message is read only in onCreate, so setMessage must be called before the dialog is first
 * shown.
 */
package com.lantalix.zidingyi;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantalix.activity2.R;

public class LoadDialog extends Dialog{
	
	ImageView imageView;
	Animation animation;
	Context context;
	TextView text;
	String msg;

	public LoadDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.load_dialog);
		
		imageView = (ImageView) findViewById(com.lantalix.activity2.R.id.load_dialog_img);
		text = (TextView) findViewById(com.lantalix.activity2.R.id.textView1);
		// With no message set, the text from the layout is kept.
		if(msg!=null){
			text.setText(msg);
		}
		animation = AnimationUtils.loadAnimation(context, R.anim.quanquan);
		
		imageView.setAnimation(animation);
		// The animation is attached to the image and started at once, with no wait for the next
		// draw.
		animation.startNow();
	}
	
	public void setMessage(String msg){
		this.msg = msg;
	}

	@Override
	public void onBackPressed() {
		// Back always dismisses, even when the dialog is not cancelable, and it does not fire a
		// cancel listener.
		dismiss();
	}
	
	

}
