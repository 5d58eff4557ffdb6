/*
 * Handles taps on workflow toolbar buttons by hiding the toolbar and asking the form page in a
 * WebView to submit. The tapped view's tag names the toolbar action. Form context (ids, round,
 * form URL, WebView, entry type) comes from the full constructor or the setters and must be set
 * before a click. For a launch entry, the page's formSubmit gets the update-server URL. Otherwise
 * formSubmitByUrl gets an approval URL built from properties in the "common" bundle, the form's
 * activity prefix and query parameters.
 */
package tension.workflow.common.toolbarbutton;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ResourceBundle;

import tension.miaoyiclient.backlog.R;

public class ToolBarButtonListener implements View.OnClickListener {

	private Activity activtiy;
	private String instanceId;
	private String baseId;
	private String jobId;
	private String round;
	private String wvFormUrl;
	private String enterFormType;
	private WebView webView;

	public ToolBarButtonListener() {

	}

	public ToolBarButtonListener(Activity activity, String bId, String iId,
			String jId, String rl, String wvFUrl, WebView wv,
			String enterFormType) {
		activtiy = activity;
		baseId = bId;
		instanceId = iId;
		jobId = jId;
		round = rl;
		wvFormUrl = wvFUrl;
		webView = wv;
		this.enterFormType = enterFormType;
	}

	@Override
	public void onClick(View view) {
		try {
			// The tag must be a String holding the toolbar type, which is passed on to the page.
			String toolbarType = (String) view.getTag();
			Bundle bundle = new Bundle();
			bundle.putString("toolbarType", toolbarType);
			bundle.putString("baseId", baseId);
			bundle.putString("instanceId", instanceId);
			bundle.putString("jobId", jobId);
			bundle.putString("round", round);
			bundle.putString("wvFormUrl", wvFormUrl);

			// 首先隐藏浮动按钮
			hideToolbarControl();

			// A null enterFormType throws here and is swallowed by the outer catch, so nothing is
			// submitted.
			if (enterFormType.equals(EnterFormType.FAQI)) {
				// 发起url设置值
				String flowformUlr = getWebUrl("common", "webupdateserver");
				webView.loadUrl("javascript:formSubmit('" + flowformUlr + "','"
						+ toolbarType + "')");
			} else {
				// 审批url设置值
				String flowformUlr = "";
				try {
					// Example: webUrl + "FormActivity!" + approvalformUrl. A form URL without '!'
					// throws StringIndexOutOfBoundsException, which this IOException catch does
					// not stop, so the outer catch ends the click.
					flowformUlr = getWebUrl("common", "webUrl") + getUrlActivity(wvFormUrl)
							+ getWebUrl("common", "approvalformUrl");
				} catch (IOException e) {
					e.printStackTrace();
				}
				// If the property lookup fails with IOException, the query is still appended to an
				// empty base.
				flowformUlr += "?baseId=" + baseId + "&instanceId="
						+ instanceId + "&jobId=" + jobId + "&toolbarType="
						+ toolbarType;
				webView.loadUrl("javascript:formSubmitByUrl('" + flowformUlr
						+ "')");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 得到格式为xxxActivity!
	 * 
	 * @param urlString
	 * @return
	 */
	public String getUrlActivity(String urlString) {
		// Example: ".../app/FormActivity!show.action" is cut at the first '!' to
		// ".../app/FormActivity", the text after the last '/' is kept, and "FormActivity!" is
		// returned.
		String url = urlString.substring(0, urlString.indexOf("!"));
		final String finalUrl = url.substring(url.lastIndexOf("/") + 1);
		return finalUrl + "!";
	}

	/**
	 * 通过名称去获取其WEB地址
	 * 
	 * @param propertiesName
	 * @param urlName
	 * @return
	 */
	public static String getWebUrl(String propertiesName, String urlName)
			throws IOException {
		// The bundle is resolved by base name on the classpath; a missing bundle or key raises the
		// unchecked MissingResourceException, not IOException.
		ResourceBundle properties = ResourceBundle.getBundle(propertiesName);
		return properties.getString(urlName);
	}

	/**
	 * 隐藏浮动按钮
	 */
	private void hideToolbarControl() {
		// The activity's layout must contain wftoolbarlinearLayout; otherwise findViewById returns
		// null and this call throws.
		LinearLayout linearLayout = (LinearLayout) activtiy
				.findViewById(R.id.wftoolbarlinearLayout);
		linearLayout.setVisibility(View.GONE);
	}

	public Activity getActivtiy() {
		return activtiy;
	}

	public void setActivtiy(Activity activtiy) {
		this.activtiy = activtiy;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
	}

	public String getBaseId() {
		return baseId;
	}

	public void setBaseId(String baseId) {
		this.baseId = baseId;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public String getRound() {
		return round;
	}

	public void setRound(String round) {
		this.round = round;
	}

	public String getWvFormUrl() {
		return wvFormUrl;
	}

	public void setWvFormUrl(String wvFormUrl) {
		this.wvFormUrl = wvFormUrl;
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebView(WebView webView) {
		this.webView = webView;
	}

	public String getEnterFormType() {
		return enterFormType;
	}

	public void setEnterFormType(String enterFormType) {
		this.enterFormType = enterFormType;
	}

}
