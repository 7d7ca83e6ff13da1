/*
 * Lists the installed apps that are enabled, are not system apps and have an icon, with each app's
 * selected state and notification count, most-notified apps first. onCreate binds an empty list to
 * the adapter, starts ListAppTask and shows a progress dialog that cannot be cancelled. The task
 * builds the items off the main thread, reading selection from AppConfig and counts from
 * PackageDatabaseHandler. onPostExecute then copies them into the shared data list, refreshes the
 * adapter and dismisses the dialog, so data, adapter and context must all be set before the task
 * is started.
 */
package me.wellevex.pebblepluspro.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.adapter.PackageAdapter;
import me.wellevex.pebblepluspro.adapter.PackageItem;
import me.wellevex.pebblepluspro.common.UIHelper;
import me.wellevex.pebblepluspro.db.PackageDatabaseHandler;

public class ChooseApps extends SherlockFragmentActivity {

	private String Tag = this.getClass().getSimpleName();

	/**
	 * Inner (non-static) task, so it reads the activity's context, data, adapter and
	 * progressDialog fields directly; doInBackground touches only context, and the UI fields are
	 * changed in onPostExecute on the main thread.
	 */
	public class ListAppTask extends AsyncTask<Void, Void, List<PackageItem>> {

		@Override
		protected List<PackageItem> doInBackground(Void... args) {
			// Opened once per run and closed after the loop; since every per-app exception is
			// caught inside the loop, the close is reached even when some apps fail.
			PackageDatabaseHandler pkgdb = new PackageDatabaseHandler(
					context);

			PackageManager packageManager = getPackageManager();
			List<ApplicationInfo> listInfo = packageManager
					.getInstalledApplications(0);
			// This name order is only an initial pass; the count-then-name sort below decides the
			// final order.
			Collections.sort(listInfo,
					new ApplicationInfo.DisplayNameComparator(packageManager));

			List<PackageItem> data = new ArrayList<PackageItem>();
			for (int index = 0; index < listInfo.size(); index++) {
				// 列出ApplicationInfo中的信息
				try {
					// An app is kept only when FLAG_SYSTEM is clear, it is enabled and its icon
					// resource id is non-zero; an exception while reading one app drops just that
					// app and the loop moves on.
					ApplicationInfo appInfo = listInfo.get(index);
					// 排除非用戶程式
					if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
							&& appInfo.enabled && (appInfo.icon != 0)) {
						PackageItem item = new PackageItem();
						item.setName(getPackageManager().getApplicationLabel(appInfo)
								.toString());
						item.setPackageName(appInfo.packageName);
						item.setIcon(getPackageManager().getDrawable(
								appInfo.packageName, appInfo.icon, appInfo));
						item.setChecked(AppConfig.isSelected(context, appInfo.packageName));
						item.setCnt(pkgdb.getNotifCount(appInfo.packageName));
						data.add(item);
					}
				} catch (Exception e) {
				}
			}

			pkgdb.close();

			// Most notifications first, then by name
			Collections.sort(data, new Comparator<PackageItem>() {

				@Override
				public int compare(PackageItem left, PackageItem right) {
					// Arguments are swapped to sort by count descending: counts 5 and 2 give
					// Integer.compare(2, 5) = -1, so the 5 comes first. Equal counts fall back to
					// String.compareTo, which is case-sensitive, so "Zed" sorts before "alpha".
					int c = Integer.compare(right.getCnt(), left.getCnt());
					if (c == 0) {
						c = left.getName().compareTo(right.getName());
					}
					return c;
				}
			});

			return data;
		}

		@Override
		protected void onPostExecute(List<PackageItem> result) {

			// Refills the same list instance the adapter was built with instead of replacing it,
			// so notifyDataSetChanged sees the new rows.
			data.clear();
			data.addAll(result);
			adapter.notifyDataSetChanged();
			// Nulled after dismissing so a repeated call does not dismiss twice.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

	}

	private ProgressDialog progressDialog;
	private List<PackageItem> data;
	private ListView listView;
	private PackageAdapter adapter;
	private Context context;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.list_view_activity);
		data = new ArrayList<PackageItem>();
		adapter = new PackageAdapter(this, data);

		// Must be set before the task starts below, because doInBackground reads it.
		context = this;

		listView = (ListView) findViewById(R.id.example_lv_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			listView
					.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
						@Override
						public void onItemCheckedStateChanged(ActionMode mode,
								int position, long id, boolean checked) {
						}

						@Override
						public boolean onActionItemClicked(ActionMode arg0,
								MenuItem arg1) {
							return false;
						}

						@Override
						public boolean onCreateActionMode(ActionMode arg0,
								Menu arg1) {
							return false;
						}

						@Override
						public void onDestroyActionMode(ActionMode arg0) {
						}

						@Override
						public boolean onPrepareActionMode(ActionMode arg0,
								Menu arg1) {
							return false;
						}
					});
		}
		listView.setAdapter(adapter);

		(new ListAppTask()).execute();
		// Shown after execute, but onPostExecute runs on the main thread only after onCreate
		// returns, so the dialog already exists when it is dismissed.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Only Home finishes the screen, but true is returned for every item, so no menu selection
		// is passed on.
		if (item.getItemId() == android.R.id.home) {
			UIHelper.finish(this);
		}
		return true;
	}

	@Override
	public void onResume() {
		Log.w(Tag, "ChooseApp.OnResume()");
		super.onResume();
		// Paired with StatService.onPause below so each visit is recorded as a session.
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		Log.w(Tag, "ChooseApp.onPause()");
		super.onPause();
		StatService.onPause(this);
	}
}
