/*
 * Contract for request failures: the codes passed to error and fixed messages for two failure
 * kinds.
 */
package com.lantalix.server;

public interface PostErrorListener {
	/** 服务器连接超时 */
	int TIMEOUT_ERROR = 2;
	/** 服务器请求无回应 */
	int IO_ERROR = 1;
	/** 无网络连接 */
	int WITHOUT_NETWORK_ERROR = 3;

	/** 无网络时的错误信息 */
	final String ERROR_WITHOUT_NETWORK = "无网络";
	
	/** 服务器返回内容不为json格式，解析失败  */
	final String ERROR_JSON_PARSE = "返回错误（不是json）";
	
	void error(int error, String msg);
	
	
	
}
