/*
 * Fixed font data served to the CoreFont base through overridden getters. Four bBox fields and two
 * underline fields hold the values that the getters return unchanged. The data table holds 224
 * two-value rows: the first value runs from 32 to 255 in steps of one, and the second is 600 in
 * every row. No method changes any value, so each instance answers with the same numbers.
 */
package com.elveRel.PdfWriter.Fonts.Named;

import com.elveRel.PdfWriter.Fonts.CoreFont;

public class Courier extends CoreFont
{
	protected static final String notice = "Copyright (c) 1989, 1990, 1991, 1992, 1993, 1997 Adobe Systems Incorporated.  All Rights Reserved.";
	
	/**
	 * Package-private and not final, so code in this package could change them, and the getters
	 * would report the new values.
	 */
	int bBoxLLx =  -23;
	int bBoxLLy = -250;
	int bBoxURx =  715;
	int bBoxURy =  805;
	/**
	 * Both underline values are the same as in Courier_Bold.
	 */
	int underlinePosition = -100;
	int underlineThickness  = 50;
	
	/**
	 * Because the first column is consecutive, the row for code c sits at index c - 32: the row
	 * for 65 is at index 33 and reads {65,600}.
	 */
	int[][] data =
		{
				   {32,600},		{33,600},		{34,600},		{35,600},		{36,600}, // METRIC_ITEMS
				   {37,600},		{38,600},		{39,600},		{40,600},		{41,600}, // METRIC_ITEMS
				   {42,600},		{43,600},		{44,600},		{45,600},		{46,600}, // METRIC_ITEMS
				   {47,600},		{48,600},		{49,600},		{50,600},		{51,600}, // METRIC_ITEMS
				   {52,600},		{53,600},		{54,600},		{55,600},		{56,600}, // METRIC_ITEMS
				   {57,600},		{58,600},		{59,600},		{60,600},		{61,600}, // METRIC_ITEMS
				   {62,600},		{63,600},		{64,600},		{65,600},		{66,600}, // METRIC_ITEMS
				   {67,600},		{68,600},		{69,600},		{70,600},		{71,600}, // METRIC_ITEMS
				   {72,600},		{73,600},		{74,600},		{75,600},		{76,600}, // METRIC_ITEMS
				   {77,600},		{78,600},		{79,600},		{80,600},		{81,600}, // METRIC_ITEMS
				   {82,600},		{83,600},		{84,600},		{85,600},		{86,600}, // METRIC_ITEMS
				   {87,600},		{88,600},		{89,600},		{90,600},		{91,600}, // METRIC_ITEMS
				   {92,600},		{93,600},		{94,600},		{95,600},		{96,600}, // METRIC_ITEMS
				   {97,600},		{98,600},		{99,600},		{100,600},		{101,600}, // METRIC_ITEMS
				   {102,600},		{103,600},		{104,600},		{105,600},		{106,600}, // METRIC_ITEMS
				   {107,600},		{108,600},		{109,600},		{110,600},		{111,600}, // METRIC_ITEMS
				   {112,600},		{113,600},		{114,600},		{115,600},		{116,600}, // METRIC_ITEMS
				   {117,600},		{118,600},		{119,600},		{120,600},		{121,600}, // METRIC_ITEMS
				   {122,600},		{123,600},		{124,600},		{125,600},		{126,600}, // METRIC_ITEMS
				   {127,600},		{128,600},		{129,600},		{130,600},		{131,600}, // METRIC_ITEMS
				   {132,600},		{133,600},		{134,600},		{135,600},		{136,600}, // METRIC_ITEMS
				   {137,600},		{138,600},		{139,600},		{140,600},		{141,600}, // METRIC_ITEMS
				   {142,600},		{143,600},		{144,600},		{145,600},		{146,600}, // METRIC_ITEMS
				   {147,600},		{148,600},		{149,600},		{150,600},		{151,600}, // METRIC_ITEMS
				   {152,600},		{153,600},		{154,600},		{155,600},		{156,600}, // METRIC_ITEMS
				   {157,600},		{158,600},		{159,600},		{160,600},		{161,600}, // METRIC_ITEMS
				   {162,600},		{163,600},		{164,600},		{165,600},		{166,600}, // METRIC_ITEMS
				   {167,600},		{168,600},		{169,600},		{170,600},		{171,600}, // METRIC_ITEMS
				   {172,600},		{173,600},		{174,600},		{175,600},		{176,600}, // METRIC_ITEMS
				   {177,600},		{178,600},		{179,600},		{180,600},		{181,600}, // METRIC_ITEMS
				   {182,600},		{183,600},		{184,600},		{185,600},		{186,600}, // METRIC_ITEMS
				   {187,600},		{188,600},		{189,600},		{190,600},		{191,600}, // METRIC_ITEMS
				   {192,600},		{193,600},		{194,600},		{195,600},		{196,600}, // METRIC_ITEMS
				   {197,600},		{198,600},		{199,600},		{200,600},		{201,600}, // METRIC_ITEMS
				   {202,600},		{203,600},		{204,600},		{205,600},		{206,600}, // METRIC_ITEMS
				   {207,600},		{208,600},		{209,600},		{210,600},		{211,600}, // METRIC_ITEMS
				   {212,600},		{213,600},		{214,600},		{215,600},		{216,600}, // METRIC_ITEMS
				   {217,600},		{218,600},		{219,600},		{220,600},		{221,600}, // METRIC_ITEMS
				   {222,600},		{223,600},		{224,600},		{225,600},		{226,600}, // METRIC_ITEMS
				   {227,600},		{228,600},		{229,600},		{230,600},		{231,600}, // METRIC_ITEMS
				   {232,600},		{233,600},		{234,600},		{235,600},		{236,600}, // METRIC_ITEMS
				   {237,600},		{238,600},		{239,600},		{240,600},		{241,600}, // METRIC_ITEMS
				   {242,600},		{243,600},		{244,600},		{245,600},		{246,600}, // METRIC_ITEMS
				   {247,600},		{248,600},		{249,600},		{250,600},		{251,600}, // METRIC_ITEMS
				   {252,600},		{253,600},		{254,600},		{255,600} // METRIC_ITEMS
		};
	
	/**
	 * Returns the field as it is, with no scaling or sign change; here that is -23.
	 */
	@Override
	public int getBBoxLLx()
	{
		return bBoxLLx;
	}
	
	@Override
	public int getBBoxLLy()
	{
		return bBoxLLy;
	}
	
	@Override
	public int getBBoxURx()
	{
		return bBoxURx;
	}
	
	/**
	 * Returns 805, the largest of the four bBox values.
	 */
	@Override
	public int getBBoxURy()
	{
		return bBoxURy;
	}
	
	@Override
	public int getUnderlinePosition()
	{
		return underlinePosition;
	}
	
	@Override
	public int getUnderlineThickness()
	{
		return underlineThickness;
	}

	/**
	 * Returns the array itself rather than a copy, so a caller that writes into it changes what
	 * this instance reports from then on.
	 */
	@Override
	public int[][] getMetrics()
	{
		return data;
	}
}
