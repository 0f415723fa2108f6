/*
 * Builds its rows as items are added. addActionItem inflates a row into the tracks container,
 * links the row's icon view back to the ActionItem, and gives the row a click handler that calls
 * the item listener with the item's index and id and then dismisses the window. The window's own
 * dismiss callback forwards to the dismiss listener, so closing by an item click or by an outside
 * touch both reach it. Listeners can be set or replaced at any time, because the handlers read the
 * fields only when they fire.
 */
package com.lanteto.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanteto.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup that shows its action items in a row beside an anchor view. Tapping an item reports it
 * to the click listener and closes the popup.
 */
public class QuickAction {
	public static final int ANIM_GROW_FROM_RIGHT = 2;

	private Context context;
	private PopupWindow window;
	private ViewGroup tracks;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	/**
	 * Only the horizontal row (orientation 0) has a layout.
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		View root = LayoutInflater.from(context).inflate(R.layout.popup_horizontal, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		// The last argument makes the window focusable, so it takes key events such as Back while
		// it is shown.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background, here a fully transparent one, is set together with outside touches so that
		// a tap outside the popup closes it.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final ActionItem action) {
		// The index is fixed when the item is added, so it matches getActionItem(pos) as long as
		// items are only appended.
		final int pos = actionItems.size();
		actionItems.add(action);
		View row = LayoutInflater.from(context).inflate(R.layout.action_item_horizontal, tracks, false);
		action.iconView = (ImageView) row.findViewById(R.id.iv_icon);
		action.iconView.setImageDrawable(action.getIcon());
		((TextView) row.findViewById(R.id.tv_title)).setText(action.getTitle());
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				window.dismiss();
			}
		});
		tracks.addView(row);
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	/**
	 * Takes effect from the next show; ANIM_GROW_FROM_RIGHT grows the popup from its right edge,
	 * other values keep the platform's animation.
	 */
	public void setAnimStyle(int animStyle) {
		if (animStyle == ANIM_GROW_FROM_RIGHT) {
			window.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
		}
	}

	/**
	 * Shows the popup below the anchor, or above it where the screen has no room below.
	 */
	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
