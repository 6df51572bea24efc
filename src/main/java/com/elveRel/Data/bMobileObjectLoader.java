/*
 * Static helpers for reaching code and activities in other installed packages. They can load a
 * class from a package's APK, call a static method on one reflectively, and choose which action
 * intent to launch depending on whether any activity handles it.
 */
package com.elveRel.Data;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class bMobileObjectLoader {

	
	public static String rptName;
	
	public static Class<?> loadClass(Activity activity, String packageName, String className) throws PackageManager.NameNotFoundException, ClassNotFoundException {
		PackageManager pm = activity.getPackageManager();
		ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
				
	    // Every call builds a new loader, so classes loaded by separate calls are distinct;
	    // passing true to forName runs static initializers.
	    ClassLoader cl = new PathClassLoader(appinfo.sourceDir, ClassLoader.getSystemClassLoader());
	    	
		Class<?> newObject = Class.forName(className, true, cl);
		
		return newObject;
	}
	
	public static Object InvokeStatic (Activity activity, String packageName, String className, String methodName, Class<?>[] parameters, Object[] arguments) throws PackageManager.NameNotFoundException, ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException  {
		PackageManager pm = activity.getPackageManager();
		ApplicationInfo appinfo = pm.getApplicationInfo(packageName, 0);
				
	    ClassLoader cl = new PathClassLoader(appinfo.sourceDir, ClassLoader.getSystemClassLoader());
	    
	    // The names are joined as they are, so className needs its leading dot; "com.a" with
	    // ".Util" gives "com.a.Util".
	    Class<?> newClass = cl.loadClass(packageName + className);
	    
	    Method m = newClass.getDeclaredMethod(methodName, parameters);
	    // A null receiver works only for static methods; exceptions thrown by the method arrive
	    // wrapped in InvocationTargetException.
	    Object obj = m.invoke(null, arguments);
	    
		return obj;
	}
	
	/**
	 * Returns the CustomerMod action when at least one activity resolves it, else the Route
	 * counterpart without checking it, or null for an unmatched type.
	 */
	public static Intent QueryIntents(PackageManager pm, IntentType intentType) {
		Intent mainIntent;
		Intent returnIntent;
		List<ResolveInfo> l;
		
		switch (intentType) {
			case INVOICEEDIT:
				mainIntent = new Intent("com.elveRel.CustomerMod.INVOICEEDIT");
				returnIntent = new Intent("com.elveRel.Route.INVOICEEDIT");
				break;
			case SIGNATURE:
				mainIntent = new Intent("com.elveRel.CustomerMod.SIGNATURE");
				returnIntent = new Intent("com.elveRel.Route.SIGNATURE");
				break;
			case INVOICEPAYMENT:
				mainIntent = new Intent("com.elveRel.CustomerMod.INVOICEPAYMENT");
				returnIntent = new Intent("com.elveRel.Route.INVOICEPAYMENT");
				break;
			// This type uses the PRESALESAVE action names.
			case PRESALEPAYMENT:
				mainIntent = new Intent("com.elveRel.CustomerMod.PRESALESAVE");
				returnIntent = new Intent("com.elveRel.Route.PRESALESAVE");
				break;
			case INVENTORYADD:
				mainIntent = new Intent("com.elveRel.CustomerMod.ADDINVENTORY");
				returnIntent = new Intent("com.elveRel.Route.ADDINVENTORY");
				break;
			case INVOICEDETAILEDIT:
				mainIntent = new Intent("com.elveRel.CustomerMod.INVOICEDETAILEDIT");
				returnIntent = new Intent("com.elveRel.Route.INVOICEDETAILEDIT");
				break;
			case REPORT:
				mainIntent = new Intent("com.elveRel.CustomerMod.REPORTVIEWER");
				returnIntent = new Intent("com.elveRel.Route.REPORTVIEWER");
				break;
			case PRINTPICK:
				mainIntent = new Intent("com.elveRel.CustomerMod.PRINTPICK");
				returnIntent = new Intent("com.elveRel.Route.PRINTPICK");
				break;
			default:
				return null;
		}
		// Flags of 0 mean the query applies no extra match restrictions.
		l = pm.queryIntentActivities(mainIntent, 0);
		if (l.size() > 0)
			return mainIntent;
		else
			return returnIntent;
	}
	
	public enum IntentType {
		INVOICEEDIT,
		SIGNATURE,
		INVOICEPAYMENT,
		PRESALEPAYMENT,
		INVENTORYADD,
		INVOICEDETAILEDIT,
		REPORT,
		PRINTPICK
	}
}
