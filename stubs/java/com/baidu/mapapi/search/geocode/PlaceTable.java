// Part of the Baidu map/location SDK stand-in (no SDK class): the small table of places the
// geocoding service and the location device resolve against, in bd09ll coordinates. The first
// place is where the location device is by default.
package com.baidu.mapapi.search.geocode;

public final class PlaceTable {
	/** 离最近的地点超过这个距离就算找不到 */
	private static final double MAX_DISTANCE_METERS = 50000;

	public static final class Place {
		public final String province, city, district, street, streetNumber;
		public final double latitude, longitude;

		Place(String province, String city, String district, String street,
				String streetNumber, double latitude, double longitude) {
			this.province = province;
			this.city = city;
			this.district = district;
			this.street = street;
			this.streetNumber = streetNumber;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		/** 格式化地址，直辖市省、市同名时只写一次 */
		public String address() {
			return (province.equals(city) ? "" : province) + city + district + street + streetNumber;
		}
	}

	static final Place[] PLACES = {
			new Place("山西省", "太原市", "迎泽区", "迎泽大街", "1号", 37.863890, 112.570331),
			new Place("山西省", "太原市", "小店区", "长风街", "20号", 37.811940, 112.572715),
			new Place("山西省", "太原市", "杏花岭区", "胜利街", "45号", 37.893150, 112.575920),
			new Place("山西省", "太原市", "万柏林区", "千峰南路", "8号", 37.856210, 112.520140),
			new Place("北京市", "北京市", "东城区", "东长安街", "1号", 39.915071, 116.403907),
	};

	public static Place first() {
		return PLACES[0];
	}

	/** 离(latitude, longitude)最近的地点，都太远时为null */
	public static Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestDistance = MAX_DISTANCE_METERS;
		for (Place p : PLACES) {
			double d = distance(latitude, longitude, p.latitude, p.longitude);
			if (d <= bestDistance) {
				bestDistance = d;
				best = p;
			}
		}
		return best;
	}

	/**
	 * 按地址或关键字找地点：完整地址含关键字的优先，其次关键字里含街道名的，最后含区名的。
	 * city不为空时只在该城市里找。找不到为null。
	 */
	static Place find(String city, String keyword) {
		Place byStreet = null, byDistrict = null;
		for (Place p : PLACES) {
			if (city != null && city.length() > 0
					&& !p.city.startsWith(city) && !city.startsWith(p.city)) {
				continue;
			}
			if (p.address().contains(keyword)) {
				return p;
			}
			if (byStreet == null && keyword.contains(p.street)) {
				byStreet = p;
			}
			if (byDistrict == null && keyword.contains(p.district)) {
				byDistrict = p;
			}
		}
		return byStreet != null ? byStreet : byDistrict;
	}

	/** 两点间的球面距离，米 */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double r1 = Math.toRadians(lat1), r2 = Math.toRadians(lat2);
		double a = Math.pow(Math.sin((r2 - r1) / 2), 2) + Math.cos(r1) * Math.cos(r2)
				* Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
