/*
 * Wraps a view made by the subclass below a hidden header and turns a downward drag from its top
 * into a refresh request. onInterceptTouchEvent takes over the gesture once isReadyForPull holds
 * and the finger passes the touch slop. onTouchEvent then switches state between pull and release
 * while the header shows. On lift it either calls the listener and stays REFRESHING or hides the
 * header. Callers end a refresh with onRefreshComplete; until then, all touches pass to the child
 * view.
 */
package tension.workflow.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import tension.miaoyiclient.backlog.R;

/**
 * 下拉刷新控件：在可刷新视图顶部继续下拉超过头部高度后松开，调用刷新监听，
 * 并显示“正在刷新”直到onRefreshComplete
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	/**
	 * Drag distance is divided by this, so the finger must move twice the header height to arm a
	 * refresh.
	 */
	private static final float FRICTION = 2.0f;

	private final T refreshableView;
	private final View header;
	private final TextView headerText;
	private final ProgressBar headerProgress;
	private final int touchSlop;
	private final int headerHeight;
	private float initialMotionY;
	private boolean isBeingDragged;
	private int state = PULL_TO_REFRESH;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels; at density 2 this is 120 px.
		headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		header.setVisibility(View.GONE);
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		// Zero height with weight 1 lets the view take all the space left after the header.
		addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * 可刷新视图是否已在顶部
	 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public boolean isRefreshing() {
		return state == REFRESHING;
	}

	public void onRefreshComplete() {
		state = PULL_TO_REFRESH;
		header.setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While refreshing, touches are not intercepted, so the child view keeps scrolling.
		if (isRefreshing()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialMotionY = event.getY();
			isBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a downward move beyond the slop, made while the view is at its top, starts a
			// pull; upward moves stay with the child.
			if (isReadyForPull() && event.getY() - initialMotionY > touchSlop) {
				isBeingDragged = true;
			}
			break;
		}
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isRefreshing()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialMotionY = event.getY();
			// Claims the gesture only at the top, so later events come here when no child took the
			// down event.
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			float distance = (event.getY() - initialMotionY) / FRICTION;
			if (distance > 0) {
				isBeingDragged = true;
				// Example at density 2: a 300 px drag gives 150, which exceeds 120, so the state
				// is RELEASE_TO_REFRESH; a 200 px drag gives 100 and stays PULL_TO_REFRESH.
				setHeaderState(distance > headerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			isBeingDragged = false;
			// Releasing below the threshold only hides the header.
			if (state == RELEASE_TO_REFRESH) {
				setHeaderState(REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
			} else {
				onRefreshComplete();
			}
			return true;
		}
		return false;
	}

	private void setHeaderState(int newState) {
		state = newState;
		header.setVisibility(View.VISIBLE);
		// The spinner shows only while refreshing, and the label follows the new state.
		headerProgress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		int label = newState == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: newState == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label;
		headerText.setText(label);
	}
}
