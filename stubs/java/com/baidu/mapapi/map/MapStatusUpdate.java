// Stand-in for the Baidu map SDK's MapStatusUpdate: a change of centre and/or zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
	/** null: 中心点不变 */
	final LatLng target;
	/** NaN: 缩放级别不变 */
	final float zoom;

	MapStatusUpdate(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}

	MapStatus applyTo(MapStatus old) {
		return new MapStatus(target != null ? target : old.target,
				Float.isNaN(zoom) ? old.zoom : zoom);
	}
}
