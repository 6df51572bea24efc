/*
 * Gets a context for the Route package from an Activity and inflates that package's layout
 * resources through the custom factory, so custom tags in them resolve.
 */
package com.elveRel.Data;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Inflates layouts stored in the resources of the "com.elveRel.Route" package.
 */
public class bMobileLayoutInflater {

	private Activity activity;
	public static final String BMOBILEBASE = "com.elveRel.Route";
	public static final String BMOBILEKB = "com.elveRel.Keyboard";
	

	
	public bMobileLayoutInflater(Activity activity) {
		this.activity = activity;
	}
	
	public View attachViewFromBaseApp(int resource_id, ViewGroup root) throws PackageManager.NameNotFoundException {
		Context bContext;
		LayoutInflater inflate;
		XmlResourceParser parser;

		// Throws NameNotFoundException when the package is not installed.
		bContext = this.activity.createPackageContext(BMOBILEBASE, Context.CONTEXT_IGNORE_SECURITY);
		// resource_id must be an ID from the Route package's own resources, not this app's.
		parser = bContext.getResources().getLayout(resource_id);
		inflate = (LayoutInflater) bContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		// LayoutInflater.setFactory throws IllegalStateException if this inflater already has a
		// factory.
		inflate.setFactory(bMobileLayoutFactory.getInstance());
		return inflate.inflate(parser, root);
	}
	
	/**
	 * Each call creates a new package context.
	 */
	public Context getBaseContext() throws PackageManager.NameNotFoundException {
		return this.activity.createPackageContext(bMobileLayoutInflater.BMOBILEBASE, Context.CONTEXT_IGNORE_SECURITY);
	}
}
