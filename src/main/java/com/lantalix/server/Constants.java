/*
 * Central table of server addresses and request paths. GetRequest appends the relative paths, each
 * starting with '/', to HOSTADDRESS, and both request classes add APP_KEY before signing. Entries
 * that begin with a scheme are complete addresses and must not get that prefix. Paths are grouped
 * by resource: user, activity, order, product, cart, shop and system. Some names are close or
 * share a value: PRODUCT_STANDARDS and PRODUCT_STANDARD differ by one letter and point to
 * different paths, while SHOP_UPLOAD_TELL_DES and SHOP_INFO_UPDATE hold the same path, so editing
 * one string leaves the other unchanged.
 */
package com.lantalix.server;

/**
 * Holds only static final String constants, which Java inlines into each class that reads them, so
 * a changed value reaches other classes only after they are recompiled.
 */
public class Constants {

	/**
	 * GetRequest places this prefix before each relative path; setHost replaces it for a single
	 * request. It has no trailing slash because every path starts with one.
	 */
	public static final String HOSTADDRESS = "http://api.shop.example";
	/**
	 * Both request classes send this as the AppKey query parameter, so it is part of the string
	 * that gets signed.
	 */
	public static final String APP_KEY = "YOUR_APP_KEY";
	public static final String APP_SECRET = "YOUR_APP_SECRET";
	public static final String appID = "YOUR_WECHAT_APP_ID";

	/**
	 * A complete address rather than a path, so GetRequest would wrongly put HOSTADDRESS in front
	 * of it; GetRequestComplete takes complete addresses.
	 */
	public static final String UPDATE_URL = "http://static.shop.example/config/mapp_version.xml";

	/**
	 * Like the two entries after it, a complete page address on another host; it is not resolved
	 * against HOSTADDRESS.
	 */
	public static final String PAY_INFO_DEFORE = "http://www.shop.example/webview/ganxie.html";
	public static final String PAY_INFO_AFTER = "http://www.shop.example/webview/shenqing.html";
	// 年费缴纳地址
	public static final String PAY_ANNUALFEE = "http://test.shop.example:8081/ddpwxpay/v1/certifiedFee";
	// 德币购买地址
	public static final String PAY_DMONEY = "http://test.shop.example:8081/ddpwxpay/v1/buydb";

	// 登录
	public static final String USER_LOGIN = "/user/login.json";
	// 注册
	public static final String USER_REG = "/user/reg.json";
	// 提交充值订单
	public static final String RECHARGE_TRADE = "/recharge/post_trade.json";
	// 获取充值德币率
	public static final String RECHARGE_PERCENTAGE = "/recharge/recharge_percentage.json";
	// 绑定或者修改绑定
	public static final String USER_TEL = "/user/tel.json";
	// 获取用户信息(1用户id)
	public static final String USER_INFO = "/user/info.json";
	/**
	 * A relative path like its neighbours; it is resolved against whatever host the request uses.
	 */
	public static final String USER_UPDATE = "/user/update.json";
	// 上传头像
	public static final String USER_UP_PIC = "/user/up_pic.json";
	// 获取用户登录日志
	public static final String USER_LOG = "/user/log.json";
	// 获取用户的消息
	public static final String USER_MSG = "/user/msg.json";
	// 用户发起转账操作，输入对方的手机号码和转账德币数目
	public static final String USER_TRANSFER = "/user/transfer.json";
	// 用户忘记密码
	public static final String USER_FORGET_PWD = "/user/forget_pwd.json";
	// 修改密码
	public static final String USER_CPWD = "/user/cpwd.json";
	// 退出登录
	public static final String USER_LOGOUT = "/user/logout.json";
	// 检查登录状态
	public static final String USER_LOGIN_STATE = "/user/login_state.json";
	// 批量获取会员转账日志
	public static final String USER_LOGS = "/user/logs.json";
	// 批量获取银行卡绑定信息
	public static final String USER_CARD = "/user/card.json";
	// 转为会员激活
	public static final String USER_MEMBERACTIVE = "/user/transfer_reg.json";

	// 发布活动
	public static final String ACT_JOIN = "/act/join.json";
	// 搜索附近的活动
	public static final String ACT_SEARCH = "/act/search.json";
	// 获取活动详情
	public static final String ACT_DETAIL = "/act/detail.json";
	
	
	//获取订单列表
	public static final String ORDER_LIST = "/order/list.json";
	//商品评论
	public static final String ORDER_COMMENT = "/order/comment.json";
	//订单支付
	public static final String ORDER_PAY = "/order/pay.json";
	//提交订单
	public static final String ORDER_POST = "/order/post.json";
	//确认收货
	public static final String ORDER_ACC = "/order/acc.json";
	//物流信息
	public static final String ORDER_INFO = "/order/info.json";
	//提醒发货
	public static final String ORDER_REMIND = "/order/remind.json";
	//批量取得提醒发货信息数目
	public static final String ORDER_REMIND_COUNT = "/order/remind_count.json";
	//搜索订单
	public static final String ORDER_SEARCH = "/order/search.json";
	//获取默认收货地址
	public static final String ORDER_DEFAULT_ADDRESS = "/order/default_address.json";
	//批量取得收货地址信息
	public static final String ORDER_ADDRESS_LIST = "/order/address_list.json";
	//添加收货地址信息
	public static final String ORDER_ADDRESS_ADD = "/order/address_add.json";
	//修改收货地址信息
	public static final String ORDER_ADDRESS_MODIFY = "/order/address_modify.json";
	//从德代购购物车提交订单
	public static final String ORDER_POST_DDPCART = "/order/post_ddpcart.json";
	//删除收货地址
	public static final String ORDER_ADDRESS_DEL = "/order/address_del.json";
	
	
	
	// 获取商品大类
	public static final String PRODUCT_TYPE1 = "/product/type1.json";
	// 获取商品小类
	public static final String PRODUCT_TYPE2 = "/product/type2.json";
	// 获取商品品种
	public static final String PRODUCT_TYPE3 = "/product/type3.json";
	// 获取商品品类
	public static final String PRODUCT_STANDARDS = "/product/standards_p_number.json";
	// 获取人气或者名称
	public static final String PRODUCT_SEARCH = "/product/search.json";
	// 商品列表 (1商家id 2商品类型 子类 3)
	public static final String PRODUCT_LIST = "/product/list.json";
	// 获取商品详情(1商品id)
	public static final String PRODUCT_DETAIL = "/product/detail.json";
	// 获取商品评论 1id
	public static final String PRODUCT_COMMENTS = "/product/comments.json";
	// 获取商品的销售记录
	public static final String PRODUCT_RECORDS = "/product/records.json";
	// 批量获取商品属性信息
	public static final String PRODUCT_TYPES = "/product/types.json";
	// 获取商品的标准信息
	public static final String PRODUCT_STANDARD = "/product/standard.json";

	//添加商品
	public static final String DDPCART_ADD= "/ddpcart/add.json";
	//批量获取德代购购物车信息
	public static final String DDPCART_LIST= "/ddpcart/list.json";
	//修改商品数量
	public static final String DDPCART_CHANGE_NUM= "/ddpcart/c_num.json";
	//(批量)删除商品
	public static final String DDPCART_DEL= "/ddpcart/del.json";
	
	
	// 获取商家的信息
	public static final String SHOP_INFO = "/shop/info.json";
	// 上传商家身份验证照片
	public static final String SHOP_IMGS_UPLOAD = "/shop/shop_imgs_upload.json";
	// 批量获取申请入驻的店铺图片
	public static final String PIC_LIST = "/shop/shop_imgs_list.json";
	// 获取入驻申请信息
	public static final String SHOP_APPLY_INFO = "/shop/apply_info.json";
	// 发送申请验证码
	public static final String SHOP_APPLY_CODE = "/shop/apply_verification_code.json";
	// 商家删除图片
	public static final String PIC_DELETE = "/shop/shop_imgs_del.json";
	// 查询商家
	public static final String SHOP_SEARCH = "/shop/search.json";
	// 附近商家
	public static final String SHOP_SEARCH_NEARBY = "/shop/searchnearby.json";
	// 上传商家介绍信息
	public static final String SHOP_UPLOAD_TELL_DES = "/shop/info_introduct_update.json";
	// 获取商家评论
	public static final String SHOP_COMMENTS = "/shop/comments.json";
	// 提交评论(1商家ID 2 订单ID 3 评论得分)
	public static final String SHOP_COMMENT = "/shop/comment.json";
	// 申请变更营业信息验证码
	public static final String SHOP_MODIFY_CODE = "/shop/apply_modify_code.json";
	// 更新介绍和照片
	public static final String SHOP_INFO_UPDATE = "/shop/info_introduct_update.json";
	
	// 获取验证码
	public static final String LOGIN_CODE = "/user/login_send_msg.json";
	// 获取验证码
	public static final String SYS_VERIFICATION_CODE = "/system/verification_code.json";
	// 字典接口
	public static final String SYS_DICTIONARY = "/system/dictionary.json";
	// 建议反馈
	public static final String SYS_SUGGESTION = "/system/suggestion.json";
	// 获取城市列表
	public static final String SYS_CITY = "/system/city.json";

}
