/*
 * Fills three linked Spinners (sheng, shi, xian) from string-array resources and preselects the
 * entries that match a saved UserAcceptAddress. setSpinner first gives sheng the R.array.sheng
 * list and gives shi and xian the default R.array.moren list. It then attaches a listener to sheng
 * that loads a shi list only for "山西省"; that listener in turn attaches one to shi that loads a
 * xian list only for "太原市". The three adapter fields are shared with these listeners and
 * reassigned whenever a level's list changes.
 */
package com.lantalix.tool;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.lantalix.activity2.R;
import com.lantalix.entity.UserAcceptAddress;

public class SpinnerContent {

	private Context context;

	/**
	 * These adapter fields are overwritten by setSpinner and its listeners, so the adapters passed
	 * to the constructor are only kept until setSpinner runs.
	 */
	private ArrayAdapter<String> sheng_adapter;

	private ArrayAdapter<String> shi_adapter;

	private ArrayAdapter<String> xian_adapter;

	public SpinnerContent(Context context, ArrayAdapter<String> sheng_adapter,
			ArrayAdapter<String> shi_adapter,
			ArrayAdapter<String> xian_adapter) {
		super();
		this.context = context;
		this.sheng_adapter = sheng_adapter;
		this.shi_adapter = shi_adapter;
		this.xian_adapter = xian_adapter;
	}

	/**
	 * 下拉框内容初始化
	 */
	public void setSpinner(final Spinner sheng, final Spinner shi,final Spinner xian,
				final UserAcceptAddress acceptAddress) {

		String[] shengArr = context.getResources().getStringArray(
				R.array.sheng);
	
		String[] morenArr = context.getResources().getStringArray(
				R.array.moren);
	

		// shi and xian start with the same morenArr list, and the listeners reuse morenArr to
		// reset a level whenever no specific list applies.
		sheng_adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, shengArr);
		shi_adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, morenArr);
		xian_adapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, morenArr);
		sheng_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		shi_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		xian_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The adapters are attached before the selection loop so that setSelection indexes into
		// the new lists.
		sheng.setAdapter(sheng_adapter);
		shi.setAdapter(shi_adapter);
		xian.setAdapter(xian_adapter);

		System.out.println("sheng_adapter's getCount()="
				+ sheng_adapter.getCount());
		// The loop does not break, so if a name appears twice the last match is selected; with a
		// null acceptAddress the spinner keeps its initial position, 0.
		for (int i = 0; i < sheng_adapter.getCount(); i++) {
			if (acceptAddress != null &&  sheng_adapter.getItem(i).equals(acceptAddress.getGood_sheng())) {
				sheng.setSelection(i);
			}
		}
		
		// 省选项的单机方法
		sheng.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Spinner reports its initial selection to this listener as well, so this also runs
			// for the preselected sheng entry and restores the saved shi and xian values.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The match is on the displayed text. Only this exact entry has a shi list; any
				// other entry takes the else branch, which resets both shi and xian.
				if (parent.getItemAtPosition(position).equals("山西省")) {
					String[] shanxishengArr = context.getResources()
							.getStringArray(com.lantalix.activity2.R.array.a2500);

						shi_adapter = new ArrayAdapter<String>(context,
								android.R.layout.simple_spinner_item,
								shanxishengArr);

						shi_adapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						shi.setAdapter(shi_adapter);
						
						System.out.println("shi_adapter's getCount()="
								+ shi_adapter.getCount());
						
						// This runs every time "山西省" is chosen, so the saved shi is selected again
						// after each switch back to it.
						for(int i = 0; i< shi_adapter.getCount();i++){
							if (acceptAddress != null && shi_adapter.getItem(i).equals(acceptAddress.getGood_shi())) {
								shi.setSelection(i);
							}
						}
						
						// A new shi listener replaces the old one on each pass, so only one is
						// active at a time.
						shi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {

								
								// Only "太原市" has a xian list here. Any other shi entry sets xian
								// back to morenArr and leaves its old listener in place.
								if (parent.getItemAtPosition(position).equals(
										"太原市")) {
									String[] taiyuanshiArr = context
											.getResources().getStringArray(
													com.lantalix.activity2.R.array.a2501);
									xian_adapter = new ArrayAdapter<String>(
											context,
											android.R.layout.simple_spinner_item,
											taiyuanshiArr);
									xian_adapter
											.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									xian.setAdapter(xian_adapter);
									

									System.out.println("xian_adapter's getCount()="
											+ xian_adapter.getCount());
									
									for(int i = 0;i< xian_adapter.getCount();i++){
										if(acceptAddress!= null && xian_adapter.getItem(i).equals(acceptAddress.getGood_xian())){
											xian.setSelection(i);	
										}
									}
									
									// This listener only logs the combined choice; it changes no
									// state.
									xian.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

										@Override
										public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {

											StringBuffer buffer = new StringBuffer();
											// The three names are joined with no separator, so
											// entries "A", "B" and "C" give "ABC".
											buffer.append(sheng.getSelectedItem().toString())
											.append(shi.getSelectedItem().toString())
											.append(xian.getSelectedItem());
											
								
											System.out.println("省市县：" +buffer.toString());

										}

										@Override
										public void onNothingSelected(
												AdapterView<?> parent) {

										}
									});

								} else {
									xian_adapter = new ArrayAdapter<String>(context,
											android.R.layout.simple_spinner_item, morenArr);
									xian_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
									xian.setAdapter(xian_adapter);
								}
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {

							}
						});

					
				} else {
					// 其他省没有下级列表：市、县回到“请选择”
					shi_adapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item, morenArr);
					shi_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					shi.setAdapter(shi_adapter);
					// xian is reset together with shi, because the xian list can only be set
					// through the shi listener.
					xian_adapter = new ArrayAdapter<String>(context,
							android.R.layout.simple_spinner_item, morenArr);
					xian_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					xian.setAdapter(xian_adapter);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	}
	
	public String[]getData(String nameArr,String name){
		
		
		
		return null;
	}

}
