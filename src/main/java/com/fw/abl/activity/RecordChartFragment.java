/*
 * Shows a list of records as a three-series line chart. onActivityCreated reads the JSON text and
 * a date index from the fragment arguments, and parseRecords turns each entry of the "arr" array
 * into a BloodPressureRecord. refreshChart then gives the MoreLineView the record times as x
 * labels and the maibo, gaoya and diya values as three series. onResponse parses a type-0 reply
 * the same way when its "state" is 0, and shows a toast for any other state. The records list is
 * the shared state: each parse replaces it, and refreshChart reads it.
 */
package com.fw.abl.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fw.devicesettings.R;
import com.fw.charts.MoreLineView;
import com.fw.gps.model.BloodPressureRecord;
import com.fw.gps.util.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordChartFragment extends Fragment implements WebServiceClient.ResponseListener {
	
	/**
	 * Raw JSON taken from the "Result" argument; it stays null when that argument is absent.
	 */
	private String resultJson;
	private String dateIndex;
	private List<BloodPressureRecord> records;

	/**
	 * The list is created before the loop, so a JSONException partway through leaves records
	 * holding only the entries parsed so far, and the chart is not redrawn.
	 */
	private void parseRecords() {
		JSONObject json = null;
		try {
			json = new JSONObject(resultJson);
			records = new ArrayList<BloodPressureRecord>();
			JSONArray arr = json.getJSONArray("arr");
			int len = arr.length();
			for (int i = 0; i < len; i++) {
				JSONObject recordJson = arr.getJSONObject(i);
				BloodPressureRecord record = new BloodPressureRecord();
				record.setTime(recordJson.getString("time"));
				record.setDiya(recordJson.getInt("diya"));
				record.setGaoya(recordJson.getInt("gaoya"));
				record.setMaibo(recordJson.getInt("maibo"));
				records.add(record);
			}
			// Reached only after every entry in "arr" has parsed without error.
			refreshChart();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Looks up the chart through the host activity, so the fragment must be attached. Index i of
	 * the labels and of each series all come from records.get(i), which keeps them aligned: three
	 * records give three labels and three values per series.
	 */
	public void refreshChart(){
		
		WindowManager wm=  getActivity().getWindowManager();
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		MoreLineView chartView = (MoreLineView) getActivity().findViewById(R.id.moreline);
		chartView.setShowPopup(1);
		
    	ArrayList<ArrayList<Integer>> dataLists = new ArrayList<ArrayList<Integer>>();
    	// Each label is the record's time string, in record order.
    	ArrayList<String> xTexts = new ArrayList<String>();
    	
    	if(this.dateIndex=="DAY"){
    		for(int i = 0;i<records.size();i++)
	    		xTexts.add(records.get(i).getTime());
    	}else{
    		for(int i = 0;i<records.size();i++)
	    		xTexts.add(records.get(i).getTime());
    	
    	}
    	
    	chartView.setBottomTextList(xTexts);
    	ArrayList<Integer> pulseValues = new ArrayList<Integer>();
    	ArrayList<Integer> highValues = new ArrayList<Integer>();
    	ArrayList<Integer> lowValues = new ArrayList<Integer>();
    	for(int i = 0;i<records.size();i++){
    		pulseValues.add(records.get(i).getMaibo());
    		highValues.add(records.get(i).getGaoya());
    		lowValues.add(records.get(i).getDiya());
    	}
    	// Series order matters to the chart: index 0 holds maibo, index 1 gaoya and index 2 diya.
    	dataLists.add(pulseValues);
    	dataLists.add(highValues);
    	dataLists.add(lowValues);
    	
		chartView.setDataList(dataLists);
	}

	/**
	 * Only requestType 0 is handled, and other types are ignored. State 0 rebuilds records and
	 * redraws the chart, state 2002 shows err_2002, and any other state shows err_unknown.
	 */
	@Override
	public void onResponse(String tag, int requestType, String result) {
		if (requestType == 0) {
			JSONObject json = null;
			try {
				json = new JSONObject(result);
				int state = json.getInt("state");
				if(state == 0){
					records = new ArrayList<BloodPressureRecord>();
					JSONArray arr = json.getJSONArray("arr");
					int len = arr.length();
					for (int i = 0; i < len; i++) {
						JSONObject recordJson = arr.getJSONObject(i);
						BloodPressureRecord record = new BloodPressureRecord();
						record.setTime(recordJson.getString("time"));
						record.setDiya(recordJson.getInt("diya"));
						record.setGaoya(recordJson.getInt("gaoya"));
						record.setMaibo(recordJson.getInt("maibo"));
						records.add(record);
					}
					refreshChart();
				}else if(state == 2002){
					Toast.makeText(getActivity(), R.string.err_2002, 3000).show();
				}else{
					Toast.makeText(getActivity(), R.string.err_unknown, 3000).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Runs once the host activity exists, so getActivity() in refreshChart resolves. The arguments
	 * Bundle must be set, or containsKey fails on null.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments().containsKey("Result")) {
			resultJson = getArguments().getString("Result");
		}
		if (getArguments().containsKey("DateIndex")) {
			dateIndex = getArguments().getString("DateIndex");
		}
		parseRecords();
	}

	/**
	 * The view is inflated without attaching it to the container, because the fragment framework
	 * adds it itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.linechart_layout, container, false);
	}
}
