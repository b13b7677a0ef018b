// Stand-in for the Baidu map SDK: a framework Fragment whose view is a MapView; its map is ready once the view exists.
package com.baidu.mapapi.map;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private volatile MapView mapView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity());
		return mapView;
	}

	@Override
	public void onDestroyView() {
		mapView.onDestroy();
		mapView = null;
		super.onDestroyView();
	}

	public MapView getMapView() {
		return mapView;
	}

	public BaiduMap getBaiduMap() {
		MapView view = mapView;
		return view == null ? null : view.getMap();
	}
}
