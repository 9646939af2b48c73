/*
 * Static entry points that start a GET request task for an API path with a success and an error
 * listener. The method is compared trimmed and case-insensitively, and any value other than GET
 * does nothing and calls neither listener. The overload with a path also sets the host before
 * execute.
 */
package com.lantalix.server;

import android.content.Context;

import java.util.Map;

public class NetRequest{
	
	//获取参数对象，请求url，和返回值
	public static void JsonPost(Context context, String method, String url,Map<String, Object> params, PostListener listener, PostErrorListener errorListener){
		if(method.trim().equalsIgnoreCase("GET")){
			GetRequest gr = new GetRequest(context, url, params, listener, errorListener);// url：api path
			gr.execute();
		}
		
	}
	
	//获取参数对象，请求url，和返回值
	public static void JsonPostbyUrlComplete(Context context, String method, String url,PostListener listener, PostErrorListener errorListener){
		// Passes the url as given, with no parameter map.
		if(method.trim().equalsIgnoreCase("GET")){
			GetRequestComplete gr = new GetRequestComplete(context, url, listener, errorListener);// url：api path
			gr.execute();
		}
		
	}
	
	//添加动态path功能
	public static void JsonPost(Context context, String method,String path, String url,Map<String, Object> params, PostListener listener, PostErrorListener errorListener){
		if(method.trim().equalsIgnoreCase("GET")){
			GetRequest gr = new GetRequest(context, url, params, listener, errorListener);// url：api path
			// The host must be set before execute so the request uses it.
			gr.setHost(path);
			gr.execute();
		}
		
	}
}
