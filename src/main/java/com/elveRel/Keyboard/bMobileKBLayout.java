/*
 * Row or column of key buttons that types into whichever bMobileEditText is its current target.
 * makeKeyboard builds one button per caption, and every button's clicks come back to onClick.
 * onClick clears the target on CLR and moves on to another field on Next. For any other caption it
 * first offers the text to the optional button listener, then inserts it. grabEditTexts fills the
 * list that Next cycles through and must run after makeKeyboard, because makeKeyboard creates that
 * list. The target changes through attachEditText, or when an attached field gains focus.
 */
package com.elveRel.Keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.text.DecimalFormat;

public class bMobileKBLayout extends LinearLayout implements View.OnClickListener
{
	
	/**
	 * Target of key presses; while it is null, onClick ignores every click.
	 */
	public bMobileEditText mEditText = null;
	private SparseArray<bMobileKBButton> buttonList;
	/**
	 * Keyed by view id, and SparseArray keeps keys in ascending order, so Next visits fields in id
	 * order rather than screen order.
	 */
	public SparseArray<bMobileEditText> etList;
	public KBNextClicked nextClicked;
	/**
	 * Returning true from onButtonClicked stops the default insertion of the caption.
	 */
	public onKBButtonClickedListner btnListner;
	
	
	public interface KBNextClicked
	{
		public void next(int needsFocusID);
	}
	
	public interface onKBButtonClickedListner
	{
		public boolean onButtonClicked(bMobileEditText editText, String btnCaption);
	}
	
	public void setKBNextClickListener(KBNextClicked nextClicked)
	{
		this.nextClicked = nextClicked;
	}
	
	public void setOnKBButtonClickedListener(onKBButtonClickedListner btnList)
	{
		this.btnListner = btnList;
	}
	
	/**
	 * Captions double as tags; onClick compares them ignoring case, so "Next" matches "NEXT".
	 */
	private final String[] NUMBERBUTTONS = {"CLR", "-", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", "Next"};
	private final String[] POSITIVEBUTTONS = {"CLR", "1", "2", "3", "4", "5", "6", "7", "8", "9", "0", ".", "Next"};
	private final String[] ADD1TO9 = {"1", "2", "3", "4", "5","6", "7", "8", "9"};
	
	public bMobileKBLayout(Context context)
	{
		super(context);
	}
	
	public bMobileKBLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public bMobileKBLayout makeNumericKeyboard()
	{
		return makeKeyboard(NUMBERBUTTONS);
	}
	
	public bMobileKBLayout makePositiveKeyboard()
	{
		return makeKeyboard(POSITIVEBUTTONS);
	}
	
	public bMobileKBLayout makeButtons1To9()
	{
		return makeKeyboard(ADD1TO9);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) 
	{
		// default width when the parent does not fix it
		int mw = 200;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        switch (widthMode)
        {
            case MeasureSpec.AT_MOST:
            	// Example: if the parent allows at most 150 the width is 150, and if it allows 300
            	// the width stays 200.
            	mw = Math.min(mw, widthSize);
            	break;
            case MeasureSpec.EXACTLY:
            	mw = widthSize;
            	break;
            case MeasureSpec.UNSPECIFIED:
            	break;
        }
       setMeasuredDimension(mw, MeasureSpec.getSize(heightMeasureSpec));
       // Children are measured against the chosen width, passed on with the parent's original
       // mode.
       super.onMeasure(MeasureSpec.makeMeasureSpec(mw, widthMode), 
                       heightMeasureSpec);
	}

	public bMobileKBLayout makeKeyboard(String[] strings)
	{
		// Both collections are replaced on each call, so fields grabbed earlier are lost; each
		// call also adds its buttons after any already present.
		etList = new SparseArray<bMobileEditText>();
		buttonList = new SparseArray<bMobileKBButton>();
		bMobileKBButton btn;

		for(String name : strings)
		{
			if(name.equalsIgnoreCase("."))
				name = new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator() + "";
			btn = buildButton(name);
			buttonList.put(btn.getId(), btn);
			addView(btn);
		}
		return this;
	}

	public bMobileKBLayout attachEditText(bMobileEditText editText)
	{
		this.mEditText = editText;
		return this;
	}

	@SuppressWarnings("deprecation")
	private bMobileKBButton buildButton(String string)
	{
		bMobileKBButton btn = new bMobileKBButton(super.getContext());
		btn.setText(string);
		btn.setTag(string);
		btn.setGravity(Gravity.CENTER);
		btn.setOnClickListener(this);
		// Copies the keyboard's own layout params, so the layout must already have them when
		// makeKeyboard runs.
		LinearLayout.LayoutParams btnLp = new LayoutParams(getLayoutParams());
		// Weight 1 with zero size along the orientation makes all keys share the length equally.
		btnLp.weight = 1;
		if (getOrientation() == LinearLayout.HORIZONTAL) 
        {
			btnLp.height  = LayoutParams.WRAP_CONTENT;
			btnLp.width = 0;
		} 
        else 
        {
			btnLp.height = 0;
			btnLp.width = LayoutParams.WRAP_CONTENT;
		}
		btn.setLayoutParams(btnLp);
		return btn;
	}

	@Override
	public void onClick(View view) 
	{
		if(mEditText != null)
		{
			if(view.getTag().toString().equalsIgnoreCase("CLR"))
			{
				mEditText.clearAll();
			}
			else if(view.getTag().toString().equalsIgnoreCase("NEXT"))
			{
				if(etList != null && etList.size() > 0)
				{
					bMobileEditText bmtv;
					// Example with three fields, current at index 2: 3 <= 3 wraps the index to 0,
					// the first field by id.
					int index = etList.indexOfKey(mEditText.getId());
					int size = etList.size();
					index = (size <= index + 1) ? 0 : (index + 1);	
					bmtv = etList.valueAt(index);
					// Attaching before requestFocus lets the field's focus change make it the new
					// target.
					bmtv.attachToKeyboard(this);
					bmtv.requestFocus();
				}
				else if(nextClicked != null)
				{
					// With no grabbed fields, the caller gets the current field's id and decides
					// where focus goes.
					nextClicked.next(mEditText.getId());
				}
			}
			else if (btnListner != null )
			{
				if(!btnListner.onButtonClicked(mEditText, view.getTag().toString()))
				{
					mEditText.addText(view.getTag().toString());
				}
			}
			else
			{
				mEditText.addText(view.getTag().toString());
			}
		}
	}
	
	public void grabEditTexts(View parent)
	{
		// Scans only direct children, not nested groups; a field whose id is already present
		// replaces the earlier one.
		if (parent instanceof ViewGroup) 
		{
			ViewGroup viewParent = (ViewGroup) parent;
			int childs = viewParent.getChildCount();
			View v;
			bMobileEditText bmet;
			for(int i = 0; i < childs; i++)
			{
				v  = viewParent.getChildAt(i);
				if(v instanceof bMobileEditText)
				{
					bmet = (bMobileEditText) v;
					bmet.attachToKeyboard(this);
					etList.put(bmet.getId(), bmet);
				}
			}
		}
	}
}
