/*
 * Removes one workflow job row, matched by wfJobId, from an adapter's backing list and refreshes
 * the adapter.
 */
package tension.workflow.common.publicManager;

import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

import tension.workflow.common.isnull.StringUtils;

public class CommonViewList {

	/**
	 * 移出List中某个值
	 * 
	 * @param wfData
	 * @param wfJobId
	 * @param simpleApt
	 */
	public void RemoveList(List<Map<String, Object>> wfData, String wfJobId,
			SimpleAdapter simpleApt) {
		// An empty or null id leaves the list alone and skips the refresh.
		if (!StringUtils.isEmptyOrNull(wfJobId)) {
			for (int i = 0; i < wfData.size(); i++) {
				// Only the first match is removed, and every map scanned must hold a wfJobId
				// entry.
				if (wfData.get(i).get("wfJobId").equals(wfJobId)) {
					wfData.remove(i);
					break;
				}
			}
			simpleApt.notifyDataSetChanged();
		}
	}

}
