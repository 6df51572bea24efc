/*
 * Button subclass whose three constructors only pass their arguments to Button, giving the
 * keyboard's keys their own type.
 */
package com.elveRel.Keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class bMobileKBButton extends Button
{
	
	public bMobileKBButton(Context context) 
	{
		super(context);
	}

	public bMobileKBButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public bMobileKBButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
}
