/*
 * Single-method callback that receives a successful request's response text.
 */
package com.lantalix.server;

public interface PostListener {
	
	/**
	 * 不返回Retcode的情况，retcode处理放到具体的请求里。
	 * 代码编写者也必须先处理retcode，若不为200，自行处理，不要传递该变量到本方法中。
	 */
	void onResponse(String result);

}
