/*
 * Lets the user mark a shop location on a Baidu map and returns it to the calling screen as an
 * ApplyShopInfo extra. If the incoming shopInfo has coordinates, the map opens there; otherwise
 * the first LocationClient fix moves it to the device's position. Whenever the map stops moving
 * while online, its centre becomes currentPt and is reverse-geocoded, and
 * onGetReverseGeoCodeResult overwrites the province, city, district and address fields. A text
 * search geocodes an address and pans the map, which leads into the same chain. confirm copies
 * currentPt and those fields into shopInfo and finishes with RESULT_OK, or shows a toast while a
 * required field is empty.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.lantalix.entity.ApplyShopInfo;
import com.lantalix.tool.MyApplication;
import com.lantalix.tool.Tool;

public class MapLatlng extends Activity implements
OnGetGeoCoderResultListener, View.OnClickListener{
	private View btn_left;
	private EditText searchET;
	private Button sureButton,backmypoint;
	private MapView mMapView;
	private LatLng mypoint,currentPt;
	private BaiduMap mBaiduMap;
	GeoCoder  mSearch = null;
	/**
	 * Static, so the client is shared by every instance of this screen; each onCreate replaces it,
	 * and onDestroy stops it.
	 */
	static LocationClient mLocationClient;
	static MyLocationListener mLocationListener;
	private Context context;
	/**
	 * These strings hold the candidate result: shopInfo seeds them, each reverse-geocode result
	 * overwrites the place fields, and confirm reads them. Coordinates are kept as strings because
	 * ApplyShopInfo stores them that way.
	 */
	private String s_latitude_string,s_longitute_string,s_province_string,
	s_city_string,s_district_string,s_address_string, state = "";
	/**
	 * Only the first fix, or the first one after backmypoint, recentres the map. With saved shop
	 * coordinates initOverlay clears it, so only backmypoint does.
	 */
	boolean isFirstLoc = true;// 首头定位
	private ApplyShopInfo shopInfo;
	private Intent intent;
	// =====================初始化方法=========================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.maplatlng);
		intent = getIntent();
		context = this;
		// getParcelableExtra gives null when the caller sent no shopInfo; every string then stays
		// null, and initOverlay takes its zoom-only branch.
		shopInfo = (ApplyShopInfo) intent.getParcelableExtra("shopInfo");
		if(shopInfo!=null){
			s_province_string = shopInfo.getS_province();
			s_city_string = shopInfo.getS_city();
			s_district_string = shopInfo.getS_district();
			s_latitude_string = shopInfo.getLatitude();
			s_longitute_string = shopInfo.getLongitude();
			s_address_string = shopInfo.getS_address();
		}
		// Order matters: initMap creates mSearch, which initOverlay uses for its reverse geocode,
		// and initOverlay clears isFirstLoc before location() starts delivering fixes.
		initViews();
		initMap();
		initOverlay();
		location();
	}
	
	private void initViews() {
		btn_left = findViewById(R.id.back);
		btn_left.setOnClickListener(this);
		sureButton = (Button) findViewById(R.id.surebutton);
		sureButton.setOnClickListener(this);
		backmypoint = (Button) findViewById(R.id.backpoint);
		backmypoint.setOnClickListener(this);
		searchET = (EditText) findViewById(R.id.search_edittext);
	}
	

	private void initMap() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBaiduMap = mMapView.getMap(); 		
		mSearch = GeoCoder.newInstance();  //对地图的搜索模块来注册事件监听  
		mSearch.setOnGetGeoCodeResultListener(this);  
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener(){  
			@Override  
			public void onMapStatusChange(MapStatus latlng) {  
				//地图状态改变中  
			}  

			@Override  
			public void onMapStatusChangeFinish(MapStatus mapStatus) {  
				//地图状态改变结束  
				if (Tool.checkNet(context) == false) {  
					Toast.makeText(context, "当前网络不可用，请检查", Toast.LENGTH_SHORT).show();  
				} else {  
					currentPt = mapStatus.target;  //Mapstatus.target获取地图中心点的地理坐标
					updateMapState();  
				}  

			}  


			@Override  
			public void onMapStatusChangeStart(MapStatus latlng) {  
			}  
		});  
	}
	private void initOverlay() {
		if ((!TextUtils.isEmpty(s_latitude_string))
				&& (!TextUtils.isEmpty(s_longitute_string))) {
			mypoint = new LatLng(Double.valueOf(s_latitude_string),
					Double.valueOf(s_longitute_string));	// 坐标
			isFirstLoc = false;	// 已有商铺坐标，定位不再把地图移到设备位置
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(mypoint, 15.0f));	// 设置地图定位的中心点
			mBaiduMap.clear();
			BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.shop_latlng1);
			new MarkerOptions().position(mypoint).icon(bitmap);
			// For example, province "A", city "B", district "C" and address "D" give state "A  B
			// C" followed by a newline and "D".
			if ((!TextUtils.isEmpty(s_address_string))
					&& (!TextUtils.isEmpty(s_province_string))) {
				// 如果地址字符串和省份字符串都不为空，则都显示
				state = String.format(s_province_string + "  " + s_city_string
						+ "  " + s_district_string + "\n" + s_address_string);
			} else if (!TextUtils.isEmpty(s_address_string)) {
				// 如果只有地址字符串不为空，则显示地址字符串
				state = String.format(s_address_string);
			} else if (!TextUtils.isEmpty(s_province_string)) {
				// 如果只有省份字符串不为空，则显示省份字符串
				state = String.format(s_province_string + "  " + s_city_string
						+ "  " + s_district_string);
			} else {
				state = "";
			}
			// 逆地理编码
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mypoint));	// 根据坐标获取商铺的详细地址
		} else {
			// No saved point: only the zoom is set, and the centre comes from the first location
			// fix.
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(15.0f));
		}
	}
	/** 

	 * 更新地图状态显示面板 

	 */  
	private void updateMapState() {  
		if (currentPt == null) {  
		} else {  
			// 逆地理编码  
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(currentPt));  
		}  
	}  

	private void location() {
		mBaiduMap.setMyLocationEnabled(true);	// 开启定位图层
		mLocationClient = new LocationClient(MyApplication.getAppContext());		// 定位初始化
		mLocationListener = new MyLocationListener();		// 定位监听
		mLocationClient.registerLocationListener(mLocationListener);			//注册监听
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开需要gps
		// After start(), the listener gets about one fix per minute; bd09ll is the coordinate
		// system the map draws in, so a fix lands on the right spot.
		option.setScanSpan(60 * 1000);		// 更新周期
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);	// 设置定位模式
		option.setCoorType("bd09ll");	// 设置返回的定位结果坐标系
		option.setIsNeedAddress(true);
		// 可选，默认false,设置是否需要地址信息，默认不需要
		option.setNeedDeviceDirect(true);
		// 可选，默认false,设置是否需要设备方向结果
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	private class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// mMapView is set to null in onDestroy, so a fix that arrives after that is dropped.
			if (location == null || mMapView == null) {
				return;
			}
			MyLocationData locData = new MyLocationData.Builder()
			.accuracy(location.getRadius())
			// 此处设置开发者获取到的方向信息，顺时针0-360
			.direction(100).latitude(location.getLatitude())
			.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			// The animation ends in onMapStatusChangeFinish, which reverse-geocodes the new
			// centre, so the place fields follow the device position.
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory
						.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
		}
	}
	/**
	 * Resets isFirstLoc so the next fix recentres the map. requestLocation asks for that fix
	 * without waiting for the 60 s cycle.
	 */
	private void backmypoint(){
		isFirstLoc=true;
		mLocationClient.requestLocation();
		Toast.makeText(context, "正在定位……", Toast.LENGTH_LONG).show();
	}
	
	private void confirm(){
		// currentPt is null until the map has stopped moving at least once while online; in that
		// case the coordinates from shopInfo are kept.
		if(currentPt!=null){
			s_latitude_string = Double.toString(currentPt.latitude);
			s_longitute_string = Double.toString(currentPt.longitude);
		}
		// All five fields are required; an empty s_address_string alone does not block confirming.
		if (TextUtils.isEmpty(s_latitude_string)
				|| TextUtils.isEmpty(s_longitute_string)
				|| TextUtils.isEmpty(s_province_string)
				|| TextUtils.isEmpty(s_city_string)
				|| TextUtils.isEmpty(s_district_string)) {
			Toast.makeText(context,
					"定位失败，请拖动地图，重新标注", Toast.LENGTH_LONG).show();
		} else {
			// 没带shopInfo打开时，新建一个装标注结果
			if (shopInfo == null) {
				shopInfo = new ApplyShopInfo();
			}
			shopInfo.setS_province(s_province_string);
			shopInfo.setS_city(s_city_string);
			shopInfo.setS_district(s_district_string);
			shopInfo.setLatitude(s_latitude_string);
			shopInfo.setLongitude(s_longitute_string);
			shopInfo.setS_address(s_address_string);
			// The starting intent is reused as the result, so any other extras the caller put in
			// go back with it.
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("shopInfo", shopInfo);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.surebutton:
			// 获取定位信息
			confirm();
			break;
		case R.id.search_button:
			String searchAddress = searchET.getText().toString().trim();
			// Blank input only shows a toast; otherwise the result arrives in onGetGeoCodeResult.
			if (TextUtils.isEmpty(searchAddress)) {
				Toast.makeText(context, "请输入要搜索的地址", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Geo搜索
				mSearch.geocode(new GeoCodeOption().city("").address(searchAddress));
				Toast.makeText(context, "正在搜索……", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.backpoint:
			// Falls through into default, which only breaks.
			backmypoint();	//回到当前位置点
		default:
			break;

		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(context, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		}
		// 移到搜到的点，地图停下后按中心点逆地理编码
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(result.getLocation()));
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if (result == null
				|| result.error != SearchResult.ERRORNO.NO_ERROR) {
			Toast.makeText(context, "抱歉，未能找到结果", Toast.LENGTH_LONG).show();
			return;
		} else {
			// Only the place fields change here; latitude and longitude come from currentPt in
			// confirm.
			s_province_string = result.getAddressDetail().province;
			s_city_string = result.getAddressDetail().city;
			s_district_string = result.getAddressDetail().district;
			s_address_string = result.getAddress();
			state = String.format(s_province_string + "  " + s_city_string
					+ "  " + s_district_string + "\n" + s_address_string);
		}

	}

	// =================== 生命周期方法 ============================
	@Override
	protected void onPause() {
		// MapView has to receive the activity's pause, resume and destroy calls to manage its
		// rendering.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The static client is stopped before mMapView is set to null, so no further fixes are
		// requested for this screen.
		mLocationClient.stop();
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}
}
