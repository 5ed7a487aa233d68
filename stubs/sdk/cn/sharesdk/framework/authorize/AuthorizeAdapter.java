// Stand-in for ShareSDK's auth page customiser (cn.sharesdk.framework.authorize.AuthorizeAdapter).
// The auth page builds the subclass named by its manifest meta-data "AuthorizeAdapter".
package cn.sharesdk.framework.authorize;

import android.app.Activity;
import android.widget.RelativeLayout;

/**
 * Subclasses change the auth page in onCreate, which runs once the page's views exist. The
 * title layout holds the back button at child 0 and the title text at child 1.
 */
public class AuthorizeAdapter {

	private Activity activity;
	private RelativeLayout titleLayout;

	void setActivity(Activity activity) {
		this.activity = activity;
	}

	void setTitleLayout(RelativeLayout titleLayout) {
		this.titleLayout = titleLayout;
	}

	public Activity getActivity() {
		return activity;
	}

	public RelativeLayout getTitleLayout() {
		return titleLayout;
	}

	public void onCreate() {
	}
}
