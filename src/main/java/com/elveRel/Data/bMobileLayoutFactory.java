/*
 * A LayoutInflater factory, shared as one instance, that builds custom view classes from layout
 * tag names. Route-package names are loaded by reflection from that package's APK, and the two
 * keyboard view names are built directly. For any other name, or on failure, it returns null so
 * the inflater creates the view itself.
 */
package com.elveRel.Data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.elveRel.Keyboard.bMobileEditText;
import com.elveRel.Keyboard.bMobileKBLayout;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;

public class bMobileLayoutFactory implements LayoutInflater.Factory {  
	/**
	 * Matches the constructor that XML inflation uses.
	 */
	private static final Class[] CONSTRUCTOR_SIGNATURE = new Class[] {Context.class, AttributeSet.class};
	private static bMobileLayoutFactory INSTANCE = new bMobileLayoutFactory();
	
	public static bMobileLayoutFactory getInstance() {
		return INSTANCE;
	}
	
	
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		
		Constructor constructor;
		Class  classObject;
		PackageManager pm;
				
		try {
			// Classes under "com.elveRel.Route" come from that installed package's APK. A new
			// loader is built on each call, and the class must extend HorizontalScrollView and
			// have a (Context, AttributeSet) constructor.
			if (name.startsWith("com.elveRel.Route")) {
				pm = context.getPackageManager();
				// Loading from the other APK goes ahead only when its signing certificates match
				// this app's; otherwise null is returned.
				if (pm.checkSignatures(context.getPackageName(), "com.elveRel.Route") != PackageManager.SIGNATURE_MATCH) {
					return null;
				}
				ApplicationInfo appinfo = pm.getApplicationInfo("com.elveRel.Route", 0);
				
			    // The parent is the system class loader, so the loaded class sees framework
			    // classes but not this app's classes.
			    ClassLoader cl = new PathClassLoader(appinfo.sourceDir, ClassLoader.getSystemClassLoader());
			    
				// asSubclass throws ClassCastException for other types; it is caught, logged and
				// null is returned.
				classObject = Class.forName(name, true, cl).asSubclass(HorizontalScrollView.class);
				constructor = classObject.getConstructor(CONSTRUCTOR_SIGNATURE);
				return (View) constructor.newInstance(context, attrs);
			} else if (name.startsWith("com.elveRel.Keyboard.bMobileKBLayout")){
				bMobileKBLayout view = new bMobileKBLayout(context, attrs);
				return view;
			} else if (name.startsWith("com.elveRel.Keyboard.bMobileEditText")) {
				bMobileEditText et = new bMobileEditText(context, attrs);
				return et;
			}
		} catch (Exception ex) {
			// String.valueOf turns a null message into the text "null".
			Log.v("LayoutFactory", String.valueOf(ex.getMessage()));
		}
		return null;
	}
};
