// Replacement of support-v13's FragmentTabHost (not served here), written from MainActivity's calls: a TabHost that shows each tab's framework Fragment in the content container when the tab is chosen.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

	/** One tab: its tag, the fragment class and arguments, and the fragment once it is made. */
	protected static class TabInfo {
		final String tag;
		final Class<?> fragmentClass;
		final Bundle args;
		Fragment fragment;

		TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
			this.tag = tag;
			this.fragmentClass = fragmentClass;
			this.args = args;
		}
	}

	protected final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	protected Context context;
	protected FragmentManager fragmentManager;
	protected int containerId;
	protected TabInfo lastTab;
	protected OnTabChangeListener onTabChangeListener;

	public FragmentTabHost(Context context) {
		super(context);
	}

	public FragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		// A layout that gives the host no TabWidget and content frame gets them here.
		if (findViewById(android.R.id.tabs) == null) {
			LinearLayout column = new LinearLayout(context);
			column.setOrientation(LinearLayout.VERTICAL);
			TabWidget tabWidget = new TabWidget(context);
			tabWidget.setId(android.R.id.tabs);
			tabWidget.setOrientation(LinearLayout.HORIZONTAL);
			column.addView(tabWidget, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			FrameLayout content = new FrameLayout(context);
			content.setId(android.R.id.tabcontent);
			column.addView(content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
			addView(column, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		super.setup();
		this.context = context;
		this.fragmentManager = manager;
		this.containerId = containerId;
		super.setOnTabChangedListener(this);
	}

	/** The host's own tab widget, kept as on a phone (Robolectric's TabHost looks it up in the activity's content, which may be gone). */
	@Override
	public TabWidget getTabWidget() {
		return (TabWidget) findViewById(android.R.id.tabs);
	}

	/** The caller's listener is told after the fragment of the chosen tab is shown. */
	@Override
	public void setOnTabChangedListener(OnTabChangeListener listener) {
		onTabChangeListener = listener;
	}

	public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle args) {
		// The tab's own content is an empty view: what it shows is its fragment.
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return new View(context);
			}
		});

		TabInfo info = new TabInfo(tabSpec.getTag(), fragmentClass, args);
		// A fragment kept by the manager from an earlier instance of the activity is reused, hidden until chosen.
		info.fragment = fragmentManager.findFragmentByTag(info.tag);
		if (info.fragment != null && !info.fragment.isDetached()) {
			fragmentManager.beginTransaction().detach(info.fragment).commit();
		}
		tabs.add(info);
		TabWidget tabWidget = getTabWidget();
		int tabCount = tabWidget.getTabCount();
		int childCount = getChildCount();
		// The first tab added becomes current here, so its info must be listed before this call.
		addTab(tabSpec);
		// Robolectric's TabHost puts the indicator on the host itself and makes no tab current:
		// the indicator is moved into the TabWidget, where MainActivity looks for it, and the first tab is shown.
		if (tabWidget.getTabCount() == tabCount && getChildCount() > childCount) {
			View indicator = getChildAt(getChildCount() - 1);
			removeView(indicator);
			// An equal share of the row for each tab, as TabWidget gives an indicator that comes without layout params.
			indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			tabWidget.addView(indicator);
		} else if (tabWidget.getTabCount() == tabCount) {
			// A label-and-icon indicator makes no view on Robolectric's TabHost: the framework's tab
			// indicator layout is filled with them here, as the framework does, keeping its own size.
			View indicator = LayoutInflater.from(context).inflate(Resources.getSystem().getIdentifier("tab_indicator", "layout", "android"), tabWidget, false);
			((TextView) indicator.findViewById(android.R.id.title)).setText((CharSequence) IndicatorPart(tabSpec, "getIndicatorLabel"));
			((ImageView) indicator.findViewById(android.R.id.icon)).setImageDrawable((Drawable) IndicatorPart(tabSpec, "getIndicatorIcon"));
			tabWidget.addView(indicator);
		}
		if (lastTab == null) {
			ShowTab(info);
		}
	}

	/** The label or icon Robolectric's TabSpec keeps for an indicator (its shadow's getter of that name). */
	private static Object IndicatorPart(TabHost.TabSpec tabSpec, String getter) {
		try {
			Object shadow = Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, tabSpec);
			return shadow.getClass().getMethod(getter).invoke(shadow);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	@Override
	public void clearAllTabs() {
		// Before setup there is nothing to clear (Robolectric's TabHost already gives a TabWidget then).
		if (fragmentManager == null) {
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		for (TabInfo info : tabs) {
			if (info.fragment != null) {
				transaction.remove(info.fragment);
			}
		}
		transaction.commit();
		fragmentManager.executePendingTransactions();
		tabs.clear();
		lastTab = null;
		super.clearAllTabs();
	}

	@Override
	public void onTabChanged(String tabId) {
		for (TabInfo info : tabs) {
			if (info.tag.equals(tabId)) {
				ShowTab(info);
			}
		}
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChanged(tabId);
		}
	}

	/** Detaches the fragment shown so far and shows the tab's own, made on its first showing. */
	protected void ShowTab(TabInfo newTab) {
		if (newTab == lastTab) {
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (lastTab != null && lastTab.fragment != null) {
			transaction.detach(lastTab.fragment);
		}
		if (newTab.fragment == null) {
			newTab.fragment = Fragment.instantiate(context, newTab.fragmentClass.getName(), newTab.args);
			transaction.add(containerId, newTab.fragment, newTab.tag);
		} else {
			transaction.attach(newTab.fragment);
		}
		transaction.commit();
		lastTab = newTab;
	}
}
