// Stand-in for the Baidu panorama SDK: a PanoramaView's events.
package com.baidu.lbsapi.panoramaview;

public interface PanoramaViewListener {
	void onLoadPanoramaBegin();

	void onLoadPanoramaEnd(String result);

	void onLoadPanoramaError(String error);

	void onDescriptionLoadEnd(String description);

	void onCustomMarkerClick(String key);

	void onMessage(String message, int type);

	void onMoveStart();

	void onMoveEnd();
}
