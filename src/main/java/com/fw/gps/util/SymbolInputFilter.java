/*
 * Replaces an EditText's filters with one that drops typed or pasted text containing a listed
 * symbol, a minus or a lone space, and allows a plus only as the first character.
 */
package com.fw.gps.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SymbolInputFilter {
	public static void setFilter(EditText editText){
		editText.setFilters(new InputFilter[]{new InputFilter() {
			
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Checked before the pattern, which also matches +, so a + is kept only at
				// position 0.
				if(dstart==0&&"+".contentEquals(source))return "+";
				if("-".contentEquals(source)) return "";
				Pattern p = Pattern.compile("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~\u951b\u4e02#\u951f?\u94ac\ufe39\u20ac?*\u951b\u582c\u7ea7\u94ac\u65ba\u20ac?|{}\u9286\u6129\u20ac\u620b\u20ac\u6861\u7ec2\u951b\u6c14\u20ac\u6d53\u20ac\u6ebe\u20ac\u6b0d\u20ac\u50a6\u7d1d\u9286\u4f8a\u7d35]");
				Matcher m = p.matcher(source.toString());
				// A match discards the whole inserted chunk; returning null keeps the input
				// unchanged.
				if (m.find()) {
					return "";
				}
				if(" ".contentEquals(source))return "";
				return null;
			}
		}});
	}

}
