/*
 * Holds a shop application's text fields and two int fields, and passes them between Android
 * components as a Parcelable. writeToParcel flattens the fields in a fixed order, and
 * CREATOR.createFromParcel builds a new instance by reading them back in that same order, so the
 * two lists must change together. The remaining methods are plain getters and setters with no
 * checks.
 */
package com.lantalix.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ApplyShopInfo extends Entity implements  Parcelable{
	/**
	 * String fields start as empty strings, so a new instance returns "" from each string getter
	 * until it is set.
	 */
	private String s_name = "";// 店名,
	private String store_name="";//
	private String s_link_name = "";// 联系人姓名,
	private String s_link_sex = "";// 联系人性别,
	private String s_type = "";// 商家类型,
	private String s_province = "";// 所在省,
	private String s_city = "";// 所在市,
	private String s_district = "";// 所在地区,
	private String longitude = "";// 经度,
	private String latitude = "";// 纬度,
	private String s_address = "";// 商家地址,
	private String s_tel = "";// 联系电话,
	private String s_code = "";// 邮政编码,
	private String s_link= "";// 是否已决定
	private String salesman_name="";//推荐人姓名
	private String salesman_tel="";//推荐人电话
	/**
	 * Both int fields default to 0 until set or read from a parcel.
	 */
	private int pingdaoPosition;//分享平台
	private int isMarker;//是否已经标注
	 /**
	  * 实现接口中的方法
	  */
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	/**
	  * 实现接口中的方法
	  */
	public void writeToParcel(Parcel dest, int flags) {
		
		// Writes 16 strings, then 2 ints. s_link goes after the two salesman fields, not in
		// declaration order, and createFromParcel must read the same sequence.
		dest.writeString(s_name);
		dest.writeString(store_name);
		dest.writeString(s_link_name);
		dest.writeString(s_link_sex);
		dest.writeString(s_type);
		dest.writeString(s_province);
		dest.writeString(s_city);
		dest.writeString(s_district);
		dest.writeString(longitude);
		dest.writeString(latitude);
		dest.writeString(s_address);
		dest.writeString(s_tel);
		dest.writeString(s_code);
		dest.writeString(salesman_name);
		dest.writeString(salesman_tel);
		dest.writeString(s_link);
		dest.writeInt(pingdaoPosition);
		dest.writeInt(isMarker);
	}
    //实现Creator
	public static final Parcelable.Creator<ApplyShopInfo> CREATOR = new Parcelable.Creator<ApplyShopInfo>() {
		// Reads in exactly the order writeToParcel wrote. If one read is moved, every later value
		// lands silently in the wrong field, because Parcel reads by position.
		public ApplyShopInfo createFromParcel(Parcel source) {
			ApplyShopInfo mMember = new ApplyShopInfo();
			mMember.s_name = source.readString();
			mMember.store_name = source.readString();
			mMember.s_link_name = source.readString();
			mMember.s_link_sex = source.readString();
			mMember.s_type = source.readString();
			mMember.s_province = source.readString();
			mMember.s_city = source.readString();
			mMember.s_district = source.readString();
			mMember.longitude = source.readString();
			mMember.latitude = source.readString();
			mMember.s_address = source.readString();
			mMember.s_tel = source.readString();
			mMember.s_code = source.readString();
			mMember.salesman_name = source.readString();
			mMember.salesman_tel = source.readString();
			mMember.s_link = source.readString();
			mMember.pingdaoPosition =  source.readInt();
			mMember.isMarker =  source.readInt();
			return mMember;
		}  
		 public ApplyShopInfo[] newArray(int size) {
			// Returns an array of the given size with every slot null, as Parcelable.Creator
			// expects.
			return new ApplyShopInfo[size];
		} 
	};
	
	
	public String getS_link()
	{
		return s_link;
	}
	public void setS_link(String s_link) {
		this.s_link = s_link;
	}
	public int getIsMarker() {
		return isMarker;
	}

	public void setIsMarker(int isMarker) {
		this.isMarker = isMarker;
	}

	public int getPingdaoPosition() {
		return pingdaoPosition;
	}

	public void setPingdaoPosition(int pingdaoPosition) {
		this.pingdaoPosition = pingdaoPosition;
	}
	
	public String getStore_name()
	{
		return store_name;
	}
	public void setStore_name(String store_name) {
		this.store_name = store_name;
	}
	
	
	public String getSalesman_name() {
		return salesman_name;
	}

	public void setSalesman_name(String salesman_name) {
		this.salesman_name = salesman_name;
	}

	public String getSalesman_tel() {
		return salesman_tel;
	}

	public void setSalesman_tel(String salesman_tel) {
		this.salesman_tel = salesman_tel;
	}

	public String getS_link_name() {
		return s_link_name;
	}

	public void setS_link_name(String s_link_name) {
		this.s_link_name = s_link_name;
	}

	public String getS_link_sex() {
		return s_link_sex;
	}

	public void setS_link_sex(String s_link_sex) {
		this.s_link_sex = s_link_sex;
	}

	public String getS_name() {
		return s_name;
	}

	public void setS_name(String s_name) {
		this.s_name = s_name;
	}

	public String getS_type() {
		return s_type;
	}

	public void setS_type(String s_type) {
		this.s_type = s_type;
	}

	public String getS_province() {
		return s_province;
	}

	public void setS_province(String s_province) {
		this.s_province = s_province;
	}

	public String getS_city() {
		return s_city;
	}

	public void setS_city(String s_city) {
		this.s_city = s_city;
	}

	public String getS_district() {
		return s_district;
	}

	public void setS_district(String s_district) {
		this.s_district = s_district;
	}

	public String getS_address() {
		return s_address;
	}

	public void setS_address(String s_address) {
		this.s_address = s_address;
	}

	public String getS_tel() {
		return s_tel;
	}

	public void setS_tel(String s_tel) {
		this.s_tel = s_tel;
	}

	public String getS_code() {
		return s_code;
	}

	public void setS_code(String s_code) {
		this.s_code = s_code;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

}
