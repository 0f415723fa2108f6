/*
 * A value holder for one popup entry that QuickAction renders as a row; QuickAction stores that
 * row's icon view in iconView, which lets setIcon update a popup that is already built.
 */
package com.lanteto.quickaction;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One entry of a QuickAction popup: an id reported on click, a title and an icon.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;
	/**
	 * The icon view of the popup row that shows this item, once QuickAction has built it.
	 */
	ImageView iconView;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * Changes the icon, and the popup row already built for this item shows it at once.
	 */
	public void setIcon(Drawable icon) {
		this.icon = icon;
		// Before the item is added to a QuickAction, only the field changes, and the row built
		// later uses the new icon.
		if (iconView != null) {
			iconView.setImageDrawable(icon);
		}
	}

	public void setImageIcon(Drawable icon) {
		setIcon(icon);
	}
}
