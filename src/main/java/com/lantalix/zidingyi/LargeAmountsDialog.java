/*
 * A dialog with the large_amounts layout: its button closes it, and its tel view shows the tel
 * string resource underlined. Tapping that number starts a call to it. The constructor keeps the
 * context because onCreate uses it to read the string and to start the call.
 */
package com.lantalix.zidingyi;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lantalix.activity2.R;

public class LargeAmountsDialog extends Dialog{
	
	Button button;
	Context context;
	TextView textView;
	
	public LargeAmountsDialog(Context context,int theme){
		super(context,theme);
		this.context = context;

	}
	
	public LargeAmountsDialog(Context context){
		super(context);
		this.context = context;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.large_amounts);
		
		button = (Button) findViewById(com.lantalix.activity2.R.id.button1);
		
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();				
			}
		});
		
		SpannableString spannableString = new SpannableString(context.getString(com.lantalix.activity2.R.string.tel));
		// The underline covers the whole number, from index 0 to its length.
		spannableString.setSpan(new UnderlineSpan(), 0,
				spannableString.length(),
				SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView = (TextView) findViewById(com.lantalix.activity2.R.id.tel);
		textView.setText(spannableString);
		textView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The URI is "tel:" plus the shown text. ACTION_CALL places the call straight away
				// and needs the CALL_PHONE permission.
				Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+textView.getText()));

				context.startActivity(intent);
				
			}
		});
	}
}
