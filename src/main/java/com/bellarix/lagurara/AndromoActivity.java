/*
 * Subclasses supply the layout, the toolbar switch and the parent class names through abstract
 * hooks. onCreate calls them in a fixed order and then queues a colour callback on the main
 * looper. An Up tap resolves the parent class again through findParentClass at the moment it is
 * pressed.
 */
package com.bellarix.lagurara;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: lays out the content through the {@link #setContentView()} hook, installs
 * the toolbar as action bar and offers Up when a parent screen exists.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a parent screen named by {@link AndromoActivity#getParentClassNamesArray()} exists.
	 */
	static class ParentChecker {

		ParentChecker() {
		}

		boolean check(AndromoActivity activity, String style) {
			// Delegates to findParentClass, so the answer is true as soon as one listed name
			// loads.
			return findParentClass(activity) != null;
		}
	}

	/** First parent class name that loads, or null. */
	static Class<?> findParentClass(AndromoActivity activity) {
		String[] names = activity.getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					// With initialize set to false the class is loaded but its static initialisers
					// do not run. The first name that loads is returned, and later names are not
					// tried.
					return Class.forName(name, false, activity.getClassLoader());
				} catch (ClassNotFoundException e) {
					// try the next name
				}
			}
		}
		return null;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** Lays out the screen; called by onCreate right after super.onCreate. */
	protected abstract void setContentView();

	/** Colours for the screen's bars; -1 for none. Posted once the subclass's onCreate is done. */
	protected abstract void onToolbarSwatchReady(int swatchColor, int headerColor);

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout goes in before the toolbar lookup, because findViewById can only find
		// R.id.toolbar once it is part of the content view.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
		// Going through the message queue rather than calling directly means the callback sees
		// views and fields the subclass sets after its super.onCreate call returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				onToolbarSwatchReady(-1, -1);
			}
		});
	}

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = findParentClass(this);
			if (parent != null) {
				startActivity(new Intent(this, parent));
			} else {
				// With no parent class that loads, Up just closes this screen.
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
