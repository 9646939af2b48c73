/*
 * Shows a shop application's company name, payment time and a fixed one-year validity, all read
 * from the ApplyShopStatusInfo serialized into the launching intent.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lantalix.entity.ApplyShopStatusInfo;

public class ApplyInfoActivity extends Activity implements View.OnClickListener {
	private Context context;
	private Intent intent;
	private TextView companyTv, createdateTv, validityTv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.applyinfo_layout);
		
		context = this;
		intent = getIntent();
		
		companyTv = (TextView) findViewById(R.id.company_textveiw);
		createdateTv = (TextView) findViewById(R.id.createdate_textveiw);
		validityTv = (TextView) findViewById(R.id.validity_textveiw);
		
		ApplyShopStatusInfo applyShopStatusInfo = (ApplyShopStatusInfo) intent.getSerializableExtra("applyShopStatusInfo");
		// With no "applyShopStatusInfo" extra, the three views keep whatever text the layout gives
		// them.
		if(applyShopStatusInfo!=null){
			companyTv.setText(applyShopStatusInfo.getShopName());
			createdateTv.setText(applyShopStatusInfo.getApply_pay_time());
			// Validity is always shown as one year, whatever the application data holds.
			validityTv.setText("一年");
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		// The back view closes the screen; any other id is ignored.
		case R.id.back:
			ApplyInfoActivity.this.finish();
			break;
			default:
		}

	}

}
