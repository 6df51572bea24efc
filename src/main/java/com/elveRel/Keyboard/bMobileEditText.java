/*
 * Text field fed by the key layout rather than the system keyboard. After attachToKeyboard it
 * becomes the layout's target whenever it gains focus, its touches go through noKeyboardEvent, and
 * key presses reach it through addText and clearAll.
 */
package com.elveRel.Keyboard;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class bMobileEditText extends EditText
{
	private bMobileKBLayout kb;

	public bMobileEditText(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// Plain text with no suggestions; noKeyboardEvent saves this type before each touch and
		// puts it back afterwards.
		setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);
	}

	public void attachToKeyboard(bMobileKBLayout kb)
	{
		this.kb = kb;
	}

	public void addText(String txt)
	{
		int cursorEnd = getSelectionEnd();
		int cursorStart = getSelectionStart();

		// whole text selected: replace it instead of inserting
		if(cursorStart == 0 && getText().toString().length() <= cursorEnd)
		{
			cursorStart = 0;
			setSelection(0,0);
			clearAll();
		}
		// Otherwise the caption goes in at the selection start and any selected part stays: with
		// "ab" and "b" selected, adding "7" gives "a7b".
		getText().insert(cursorStart, txt);
	}

	public void setCurrentKBET()
	{
		if(kb != null)
		{
			// This is the field the layout's onClick writes into.
			kb.mEditText = this;
		}
	}

	public void clearAll()
	{
		getText().clear();
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) 
	{
		if(focused)
		{
			setCurrentKBET();
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	// handles the touch with input disabled so the soft keyboard is not shown
	public boolean noKeyboardEvent(MotionEvent event) 
	{
		final int inType = getInputType();

        setInputType(InputType.TYPE_NULL);
        boolean result = super.onTouchEvent(event);
        // Putting the saved type back keeps the constructor's flags in place for later typing.
        setInputType(inType);
        return result;

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if(kb != null)
		{
			return noKeyboardEvent(event);
		}
		return super.onTouchEvent(event);
	}
}
