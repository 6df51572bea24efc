package com.elveRel.Data;

import android.content.Context;
import android.net.Uri;

import com.elveRel.sales.Data.Options;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Small helpers shared by the data layer and the screens.
 */
public class GlobalMethods {

	/**
	 * Throws on empty or non-numeric text, as Double.parseDouble does. A decimal comma, as the
	 * locale may show a number, is read as the point.
	 */
	public static double parseDouble(String value) {
		return Double.parseDouble(value.trim().replace(',', '.'));
	}

	/**
	 * Like parseDouble, but empty or non-numeric text gives 0.
	 */
	public static double doubleValueof(String value) {
		try {
			return parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Half-up rounding: 8.505 to 2 places is 8.51.
	 */
	public static double roundNumber(double value, int places) {
		return new BigDecimal(Double.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	/**
	 * Today moved by the given number of days.
	 */
	public static Calendar getDate(int days) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal;
	}

	/**
	 * Escapes what may not stand in a URL (spaces, for example) and keeps its separators.
	 */
	public static String urlEncode(String url) {
		return Uri.encode(url, ":/?&=%#@+,;");
	}

	/**
	 * With wait set the caller is held until the alert is closed (Options.showAlertWait).
	 */
	public static void showAlert(Context context, String title, String message, boolean wait) {
		if (wait)
			Options.showAlertWait(context, title, message);
		else
			Options.showAlert(context, message, title);
	}

	public static boolean getYesNoDialog(Context context, String title, String message, String yes, String no) {
		return Options.getYesNoDialog(context, title, message, yes, no);
	}
}
