/*
 * InputFilter that accepts an edit only if the whole resulting text still matches a signed-number
 * regex shaped by setDecimalPlaces and setWholeNumberPlaces (defaults 0 and 8), using the default
 * locale's decimal separator.
 */
package com.elveRel.Data;

import android.text.InputFilter;
import android.text.Spanned;

import java.text.DecimalFormatSymbols;
import java.util.regex.Pattern;

public class EditTextNumberFilter implements InputFilter {
	
	int dp = 0;
	int ndp = 8;
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		String current = dest.toString();
		String newString = source.toString();

		// Splices the typed text over dest's dstart..dend range: "5" typed at the end of "-12"
		// gives "-125".
		current = current.substring(0, dstart) + newString + (current.length() > dend ? current.substring(dend,current.length()) : "");
		if(!Pattern.matches(getPattern(), current))
			return "";

	    return null;
	}
	
	private String getPattern() {
		String decSeparator = String.valueOf(new DecimalFormatSymbols().getDecimalSeparator());
		String wholeNumbers = "[-+]?([0-9]{1,"+ndp+"})?";
		String decimals = "[0-9]{0," + dp + "})?";
		String pattern = "[-+]?([0-9]{1,"+ndp+"})?+([" + decSeparator + "]{1}||[" + decSeparator + "]{1}" + decimals;
		return dp > 0 ? pattern : wholeNumbers;
	}
	
	public EditTextNumberFilter setDecimalPlaces(int dp) {
		this.dp = dp;
		return this;
	}
	
	public EditTextNumberFilter setWholeNumberPlaces(int ndp) {
		this.ndp = ndp;
		return this;
	}

}
