/*
 * A drag starts in onInterceptTouchEvent when ACTION_DOWN lands on a row's grabber and a listener
 * is set. startDrag snapshots the row into dragBitmap, and from then on onTouchEvent handles every
 * event. Moves update dragX, dragY and the target row, layoutDragRows hides the source row and
 * expands the target, and dispatchDraw paints the snapshot on top. On release the remove gesture
 * is checked first and a move second; a non-null dragBitmap is what marks a drag in progress.
 */
package com.lanteto.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanteto.R;

/**
 * A ListView whose rows are dragged by their grabber view to a new place, reported through
 * DropListener.drop(from, to), or taken out by the gesture its remove_mode names, reported through
 * RemoveListener.remove(which). While a row is dragged, its image follows the finger, its own place
 * stays blank and the row under the finger grows to expanded_height.
 */
public class TouchListView extends ListView {
	/**
	 * These are the values of the remove_mode attribute; with REMOVE_NONE the dragged image moves
	 * only up and down.
	 */
	private static final int REMOVE_NONE = -1;
	private static final int REMOVE_FLING = 0;
	private static final int REMOVE_SLIDE = 1;
	private static final int REMOVE_SLIDE_RIGHT = 2;
	private static final int REMOVE_SLIDE_LEFT = 3;

	private int normalHeight;
	private int expandedHeight;
	private int grabberId;
	private int dragndropBackground;
	private int removeMode;
	private DropListener dropListener;
	private RemoveListener removeListener;
	private GestureDetector flingDetector;

	private Bitmap dragBitmap;
	private int dragFrom = INVALID_POSITION;
	private int dragTo;
	private int downX, dragX, dragY, dragOffsetY;
	private boolean isFlung;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		normalHeight = a.getDimensionPixelSize(R.styleable.TouchListView_normal_height, 0);
		// Without expanded_height, the target row keeps the normal height; with normal_height 0,
		// layoutDragRows never changes row heights.
		expandedHeight = a.getDimensionPixelSize(R.styleable.TouchListView_expanded_height, normalHeight);
		grabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		dragndropBackground = a.getColor(R.styleable.TouchListView_dragndrop_background, 0);
		removeMode = a.getInt(R.styleable.TouchListView_remove_mode, REMOVE_NONE);
		a.recycle();
		flingDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A fling counts only when it is more horizontal than vertical, so a quick
				// vertical drag isn't taken as a removal.
				isFlung = Math.abs(velocityX) > Math.abs(velocityY);
				return isFlung;
			}
		});
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	public void setRemoveListener(RemoveListener listener) {
		removeListener = listener;
	}

	/**
	 * A press on a row's grabber starts a drag; any other press goes to the list as usual.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && (dropListener != null || removeListener != null)) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int position = pointToPosition(x, y);
			if (position != INVALID_POSITION) {
				// Positions are adapter indices while children are only the visible rows, so the
				// first visible position is subtracted.
				View row = getChildAt(position - getFirstVisiblePosition());
				View grabber = row.findViewById(grabberId);
				if (grabber != null) {
					Rect hit = new Rect();
					grabber.getDrawingRect(hit);
					// The grabber's rect starts in the grabber's own coordinates and is moved into
					// the list's, which are the coordinates of the touch.
					offsetDescendantRectToMyCoords(grabber, hit);
					if (hit.contains(x, y)) {
						startDrag(row, position, x, y);
						// Returning true takes the gesture away from the rows, so the following
						// events reach onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDrag(View row, int position, int x, int y) {
		dragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(dragBitmap);
		canvas.drawColor(dragndropBackground);
		row.draw(canvas);
		dragFrom = position;
		dragTo = position;
		downX = x;
		dragX = x;
		dragY = y;
		// The finger's distance below the row's top, kept so the image doesn't jump: a press at y
		// 130 on a row whose top is 100 gives 30, and a move to y 250 draws the image at 220.
		dragOffsetY = y - row.getTop();
		isFlung = false;
		layoutDragRows();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		if (removeMode == REMOVE_FLING) {
			flingDetector.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			dragX = (int) ev.getX();
			dragY = (int) ev.getY();
			dragTo = positionAt(dragY);
			layoutDragRows();
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			int from = dragFrom;
			// Captured before stopDrag, which resets dragFrom.
			int to = dragTo;
			stopDrag();
			// A remove gesture wins over a move; a release on the starting row with no remove
			// gesture does nothing.
			if (isRemoveGesture() && removeListener != null) {
				removeListener.remove(from);
			} else if (from != to && dropListener != null) {
				dropListener.drop(from, to);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			break;
		}
		return true;
	}

	/**
	 * The slide modes take a row out when it is pulled more than half the list's width that way.
	 */
	private boolean isRemoveGesture() {
		int moved = dragX - downX;
		int half = getWidth() / 2;
		switch (removeMode) {
		case REMOVE_FLING:
			return isFlung;
		case REMOVE_SLIDE:
			// With a width of 480, half is 240, so a 300 pixel slide either way removes in
			// REMOVE_SLIDE, but only a rightward one removes in REMOVE_SLIDE_RIGHT.
			return Math.abs(moved) > half;
		case REMOVE_SLIDE_RIGHT:
			return moved > half;
		case REMOVE_SLIDE_LEFT:
			return moved < -half;
		default:
			return false;
		}
	}

	/**
	 * The row under y, or the first or last shown row when y is above or below them.
	 */
	private int positionAt(int y) {
		int position = pointToPosition(getWidth() / 2, y);
		if (position == INVALID_POSITION) {
			position = (getChildCount() > 0 && y < getChildAt(0).getTop()) ? getFirstVisiblePosition() : getLastVisiblePosition();
		}
		return position;
	}

	private void stopDrag() {
		dragBitmap = null;
		dragFrom = INVALID_POSITION;
		layoutDragRows();
		invalidate();
	}

	private void layoutDragRows() {
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			// Rows are recycled, so each child's adapter position is worked out afresh on every
			// layout.
			int position = getFirstVisiblePosition() + i;
			row.setVisibility(position == dragFrom ? View.INVISIBLE : View.VISIBLE);
			if (normalHeight > 0) {
				ViewGroup.LayoutParams params = row.getLayoutParams();
				// Only a target different from the source grows; after stopDrag, dragFrom is
				// INVALID_POSITION, which sets every row back to normalHeight.
				params.height = (dragFrom != INVALID_POSITION && position == dragTo && position != dragFrom) ? expandedHeight : normalHeight;
				row.setLayoutParams(params);
			}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (dragBitmap != null) {
			// The image moves sideways by the finger's horizontal travel only when a remove mode
			// could use that travel.
			int left = removeMode == REMOVE_NONE ? 0 : dragX - downX;
			canvas.drawBitmap(dragBitmap, left, dragY - dragOffsetY, null);
		}
	}

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}
}
