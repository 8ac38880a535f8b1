/*
 * Adds tap, long-press and scroll callbacks to a RecyclerView for whichever listener interfaces
 * one target object implements. The constructor builds a GestureDetector and wires up the target.
 * A click listener installs an item touch listener that, per tap, either calls the click listener,
 * lets the child view handle the tap, or reports a selection through SelectionGate. Long presses
 * are handled inside the detector. Listeners and the RecyclerView are held weakly, so this object
 * keeps none of them alive.
 */
package com.talvenix.sportsprofile.widgets;

import androidx.recyclerview.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.talvenix.sportsprofile.adapters.SectionedAdapter;

import java.lang.ref.WeakReference;

public class RecyclerClickHandler {

	private WeakReference<OnItemClickListener> clickListenerRef = new WeakReference<>(null);
	private WeakReference<OnItemLongClickListener> longClickListenerRef = new WeakReference<>(null);
	private WeakReference<SelectionGate> selectionGateRef = new WeakReference<>(null);
	private WeakReference<OnScrollListener> scrollListenerRef = new WeakReference<>(null);

	private GestureDetector gestureDetector;
	private WeakReference<RecyclerView> recyclerRef;

	private RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView recycler, MotionEvent event) {
			View childView = recycler.findChildViewUnder(event.getX(), event.getY());
			// Only a finished single tap on a child gets past here, because onSingleTapUp is the
			// only detector callback that returns true.
			if (childView == null || gestureDetector.onTouchEvent(event) == false)
				return false;
			int position = recycler.getChildAdapterPosition(childView);
			if (position == RecyclerView.NO_POSITION) {
				return false;
			}
			RecyclerView.Adapter<?> adapter = recycler.getAdapter();
			// Rows whose SectionedAdapter view type is negative are ignored, so they never produce
			// clicks.
			if (adapter instanceof SectionedAdapter) {
				if (((SectionedAdapter<?>) adapter).getItemViewType(position) < 0) {
					return false;
				}
			}
			if (position < 0) {
				return false;
			}

			// The click listener is called directly only when a gate is present and lets the click through
			SelectionGate selectionGate = selectionGateRef.get();
			if (selectionGate != null && !selectionGate.isSelectionEnabled()) {
				OnItemClickListener clickListener = clickListenerRef.get();
				if (clickListener != null) {
					clickListener.onItemClick(recycler, childView, position);
					return true;
				}
			}

			// Otherwise the tap goes to the child view first, in the child's coordinates
			MotionEvent mapped = MotionEvent.obtain(event);
			try {
				// The copy is shifted by the child's left and top, so a tap at (120, 300) on a
				// child whose top-left is (0, 250) arrives as (120, 50). The copy is recycled in
				// finally.
				mapped.offsetLocation(-childView.getLeft(), -childView.getTop());
				// If the child does not consume the tap, it becomes an item click and the event is
				// not intercepted. If the child consumes it, a present gate records a selection
				// and the event is intercepted.
				if (childView.dispatchTouchEvent(mapped) == false) {
					OnItemClickListener clickListener = clickListenerRef.get();
					if (clickListener != null)
						clickListener.onItemClick(recycler, childView, position);
					return false;
				}
				if (selectionGate == null) {
					return false;
				}
				selectionGate.onItemSelected(position);
				return true;
			} finally {
				mapped.recycle();
			}
		}

		@Override
		public void onTouchEvent(RecyclerView recycler, MotionEvent event) {
		}
	};

	private RecyclerView.OnScrollListener scrollTracker = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Only the change to idle is forwarded, as onScrolled(0, 0), so the listener learns
			// that scrolling stopped.
			super.onScrollStateChanged(recyclerView, newState);
			OnScrollListener scrollListener = scrollListenerRef.get();
			if (scrollListener != null)
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					scrollListener.onScrolled(0, 0);
				}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			OnScrollListener scrollListener = scrollListenerRef.get();
			if (scrollListener != null)
				scrollListener.onScrolled(dx, dy);
		}
	};

	/**
	 * interfaceTarget may implement any mix of the four interfaces. SelectionGate is honoured only
	 * when the target is also an OnItemClickListener, because the gate is read inside the item
	 * touch listener.
	 */
	public RecyclerClickHandler(RecyclerView recycler, Object interfaceTarget) {
		recyclerRef = new WeakReference<>(recycler);

		gestureDetector = new GestureDetector(recycler.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent event) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent event) {
				RecyclerView recycler = recyclerRef.get();
				if (recycler == null)
					return;

				OnItemLongClickListener longClickListener = longClickListenerRef.get();
				if (longClickListener == null)
					return;

				View childView = recycler.findChildViewUnder(event.getX(), event.getY());
				if (childView != null) {
					int position = recycler.getChildAdapterPosition(childView);
					if (position == RecyclerView.NO_POSITION) {
						return;
					}
					RecyclerView.Adapter<?> adapter = recycler.getAdapter();
					if (adapter instanceof SectionedAdapter) {
						if (((SectionedAdapter<?>) adapter).getItemViewType(position) < 0) {
							return;
						}
					}
					if (position < 0) {
						return;
					}

					longClickListener.onItemLongClick(recycler, childView, position);
				}
			}
		});

		if (interfaceTarget instanceof OnItemClickListener) {
			setClickListener((OnItemClickListener) interfaceTarget);
			if (interfaceTarget instanceof SelectionGate) {
				selectionGateRef = new WeakReference<>((SelectionGate) interfaceTarget);
			}
		}

		if (interfaceTarget instanceof OnItemLongClickListener) {
			longClickListenerRef = new WeakReference<>((OnItemLongClickListener) interfaceTarget);
		}

		if (interfaceTarget instanceof OnScrollListener) {
			setScrollListener((OnScrollListener) interfaceTarget);
		}
	}

	/**
	 * A null listener detaches the item touch listener. Nothing is added or removed if the
	 * RecyclerView has already been collected.
	 */
	private void setClickListener(OnItemClickListener listener) {
		clickListenerRef = new WeakReference<>(listener);

		RecyclerView recycler = recyclerRef.get();
		if (recycler == null)
			return;

		if (listener != null) {
			recycler.addOnItemTouchListener(touchListener);
		} else {
			recycler.removeOnItemTouchListener(touchListener);
		}
	}

	private void setScrollListener(OnScrollListener listener) {
		scrollListenerRef = new WeakReference<>(listener);

		final RecyclerView recycler = recyclerRef.get();
		if (recycler == null)
			return;

		recycler.setOnScrollListener(scrollTracker);

		// Posts one synthetic onScrolled with the view's current scroll offsets, so the listener
		// gets an initial call without waiting for a real scroll.
		recycler.post(new Runnable() {
			@Override
			public void run() {
				scrollTracker.onScrolled(recycler, recycler.getScrollX(), recycler.getScrollY());
			}
		});
	}

	public static interface OnItemClickListener {
		void onItemClick(RecyclerView parent, View view, int position);
	}

	public interface OnItemLongClickListener {
		void onItemLongClick(RecyclerView parent, View view, int position);
	}

	public static interface OnScrollListener {
		void onScrolled(int dx, int dy);
	}

	/**
	 * Consulted only for taps. When isSelectionEnabled is false, taps go straight to the click
	 * listener; when it is true, taps the child consumed call onItemSelected.
	 */
	public static interface SelectionGate {
		boolean isSelectionEnabled();

		void onItemSelected(int position);
	}

}
