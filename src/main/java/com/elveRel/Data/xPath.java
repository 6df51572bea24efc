/*
 * Holds a path string and a field name as a public, mutable pair.
 */
package com.elveRel.Data;

public class xPath {
	public String path;
	public String field;
	
	public xPath(String path, String field) {
		this.path = path;
		this.field = field;
	}
}
