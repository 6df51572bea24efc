/*
 * Mutable holder for one column's line, character position, text and style flags.
 */
package com.elveRel.Print;

public class printColumn {

	public printColumn() {
		
	}
	public int colLine = 0;
	public int charPos = 0;
	public String colText = "";
	public boolean colBold = false;
	public boolean colUnderLine = false;
}
