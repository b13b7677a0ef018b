/*
 * Turns year, month and day numbers into a display date: buildDateString makes a zero-padded
 * yyyy/MM/dd string, and localizeDate reparses it and formats it in Chinese style when the app
 * locale's country is CN, otherwise in English month-name style such as Mar 7, 2024.
 */
package com.fw.gps.util;

import com.fw.abl.activity.Application;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtil {

	public DateUtil() {
		
	}
	
	public static String formatDate(int year, int monthOfYear, int dayOfMonth){
		return localizeDate(buildDateString(year, monthOfYear, dayOfMonth));
	}
	
	public static String localizeDate(String date){
		SimpleDateFormat srcSpf = new SimpleDateFormat("yyyy/MM/dd");
		SimpleDateFormat chinaSpf = new SimpleDateFormat("yyyy年MM月dd日");
		SimpleDateFormat localeSpf = new SimpleDateFormat("MMM d, yyyy", java.util.Locale.ENGLISH);
		String country = Application.getInstance().getAppContext().getResources().getConfiguration().locale.getCountry();
		if(country.equals("CN")){
			try {
				return chinaSpf.format(srcSpf.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}else{
			try {
				return localeSpf.format(srcSpf.parse(date));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		// Reached only when parsing fails, so input not in yyyy/MM/dd form yields null.
		return null;
	}
	
	/**
	 * Month is used as given, so it must be 1-based; (2024, 3, 7) gives 2024/03/07.
	 */
	public static String buildDateString(int year, int month, int day){
		String dateString = "";

		dateString = String.valueOf(year) + "/";
		if(month < 10)
			dateString += "0" + String.valueOf(month) + "/";
		else
			dateString += String.valueOf(month) + "/";
		if(day >= 10)
			dateString += String.valueOf(day);
		else
			dateString += "0" + String.valueOf(day);

		return dateString;
	}

}
