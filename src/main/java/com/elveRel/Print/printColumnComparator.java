/*
 * Orders printColumns by ascending charPos, so sorting arranges them left to right.
 */
package com.elveRel.Print;

import java.util.Comparator;

public class printColumnComparator implements Comparator<printColumn> {

	@Override
	public int compare(printColumn lhs, printColumn rhs) {
		if (lhs.charPos < rhs.charPos) {
			return -1;
		}
		
		if (lhs.charPos > rhs.charPos) {
			return 1;
		}
		
		return 0;
	}

}
