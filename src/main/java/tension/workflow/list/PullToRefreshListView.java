/*
 * Supplies a ListView to PullToRefreshBase and lets a pull start only when the list is scrolled
 * fully to the top. setBackToTopView links an extra view to the list's scrolling.
 */
package tension.workflow.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * 可下拉刷新的列表，并可设置“回到顶部”按钮
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// The android.R.id.list id lets a ListActivity find this list.
		listView.setId(android.R.id.list);
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		// An empty list counts as being at the top; otherwise row 0 must be the first visible row,
		// with its top not above the list.
		return listView.getFirstVisiblePosition() == 0
				&& (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() >= 0);
	}

	/**
	 * 列表向下滚动后显示该按钮，点击回到顶部
	 */
	public void setBackToTopView(final View backToTopView) {
		final ListView listView = getRefreshableView();
		backToTopView.setVisibility(View.GONE);
		backToTopView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listView.setSelection(0);
				backToTopView.setVisibility(View.GONE);
			}
		});
		// Replaces any scroll listener set earlier on the list; the button shows whenever the
		// first visible row is past row 0.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				backToTopView.setVisibility(firstVisibleItem > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}
}
