package com.elveRel.sales;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Puts a screen's header (icon, title, page text and its one button) on the action bar. The
 * button is the menu item R.id.mnuSave, which the screen handles in onOptionsItemSelected, and
 * the icon goes home (android.R.id.home).
 */
public class HeaderSetter {
	private Activity activity;
	private int buttonIcon;
	private String buttonText;
	private boolean alwaysShowButton;
	private boolean showSave = true;
	private MenuItem saveItem;

	public HeaderSetter(Activity activity, View root) {
		this.activity = activity;
	}

	public void setHeaderInfo(int headerIcon, int buttonIcon, int titleRes, int buttonTextRes, boolean alwaysShowButton) {
		setHeaderInfo(headerIcon, buttonIcon, titleRes == 0 ? null : activity.getString(titleRes),
				buttonTextRes == 0 ? null : activity.getString(buttonTextRes), alwaysShowButton);
	}

	/**
	 * A button icon of 0 means the screen has no button.
	 */
	public void setHeaderInfo(int headerIcon, int buttonIcon, String title, String buttonText, boolean alwaysShowButton) {
		this.buttonIcon = buttonIcon;
		this.buttonText = buttonText;
		this.alwaysShowButton = alwaysShowButton;
		if (title != null) setTitle(title);
		ActionBar bar = activity.getActionBar();
		if (bar != null) {
			if (headerIcon != 0) bar.setIcon(headerIcon);
			bar.setDisplayHomeAsUpEnabled(true);
		}
	}

	public void setTitle(String title) {
		activity.setTitle(title);
	}

	public void setPageText(String text) {
		ActionBar bar = activity.getActionBar();
		if (bar != null) bar.setSubtitle(text);
	}

	public void showSave(boolean show) {
		showSave = show;
		if (saveItem != null) saveItem.setVisible(show);
	}

	/**
	 * Inflates the screen's menu (0 for none) and adds the header button as R.id.mnuSave; a
	 * non-null saveText replaces the button's text.
	 */
	public void setActionBar(MenuInflater inflater, Menu menu, int menuRes, String saveText) {
		if (menuRes != 0) inflater.inflate(menuRes, menu);
		saveItem = null;
		if (buttonIcon == 0) return;
		String text = saveText != null ? saveText : buttonText;
		saveItem = menu.add(Menu.NONE, R.id.mnuSave, Menu.NONE, text == null ? "" : text);
		saveItem.setIcon(buttonIcon);
		saveItem.setShowAsAction(alwaysShowButton ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_IF_ROOM);
		saveItem.setVisible(showSave);
	}
}
