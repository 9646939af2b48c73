/*
 * Renders user log entries as one styled text block per row, choosing the layout from the entry's
 * remark. Transfer entries show time, target account and score. Recharge entries add order state
 * and the amount converted to yuan. Any other entry shows its log name and content. Parts of the
 * text are colored red with spans computed from the final string.
 */
package com.lantalix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lantalix.activity2.R;
import com.lantalix.entity.UserLog;

import java.text.DecimalFormat;
import java.util.List;

public class UserLogAdapter extends BaseAdapter {
	private Context context;
	private List<UserLog> data;
	private ViewHolder holder;

	public UserLogAdapter(Context context, List<UserLog> data) {
		super();
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.rizhijilu_item, null);
			holder.content = (TextView) convertView
					.findViewById(R.id.lv_jiluneirong);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every branch calls equals on getRemark, so a null remark would throw before any text is
		// set.
		UserLog entity = data.get(position);
		if(entity.getRemark().equals("转账")){
			String score=entity.getScore();
			// The kk pattern gives the hour from 1 to 24.
			SpannableString ss =new SpannableString("日志时间："+ DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDate())+"\n"
					+"转给账号："+ entity.getTo_cord()+"\n"
					+"兑币："+entity.getScore());
			// The score is the last part of the string, so the span from length minus score length
			// to the end colors exactly the score.
			ss.setSpan(new ForegroundColorSpan(Color.RED), ss.length()-score.length(), ss.length(), 
                    ss.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.content.setText(ss);
		}else if(entity.getRemark().equals("充值")){
			String score=entity.getScore();
			DecimalFormat df = new DecimalFormat("#0.00");
			SpannableString ss =new SpannableString("日志时间："+ DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDate())+"\n"
					+"充值账号："+ entity.getTo_cord()+"\n"
					+"订单状态："+ entity.getState()+"\n"
					+"充值金额："+df.format(Double.parseDouble(entity.getMoney())/100)+"元\n"
					+"充值兑币："+entity.getScore());
			ss.setSpan(new ForegroundColorSpan(Color.RED), ss.length()-score.length(), ss.length(), 
                    ss.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.content.setText(ss);
		}else{
			SpannableString ss =new SpannableString("日志时间："+ DateFormat.format("yyyy-MM-dd kk:mm:ss", entity.getDate())+"\n"
					+"操作类型："+ entity.getLog_name()+"\n"
					+"操作内容：\n"+(entity.getLog_content().replace("积分", "兑币")));
			if(entity.getLog_name().equals("转账")){
				// Colors from just after the last space up to two characters before the end; if
				// the text had no space, lastIndexOf gives -1, so the span starts at 0.
				ss.setSpan(new ForegroundColorSpan(Color.RED), ss.toString().lastIndexOf(" ")+1, ss.length()-2, 
	                    ss.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			holder.content.setText(ss);
		}
		return convertView;
	}

	final class ViewHolder {
		TextView content;
	}
}
