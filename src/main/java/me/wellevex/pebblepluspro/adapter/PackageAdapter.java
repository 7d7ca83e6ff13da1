/*
 * List adapter over a caller-owned list of PackageItem; it fills each row's icon, label, count and
 * check box. Rows are recycled through a ViewHolder stored as the view's tag. Ticking a box
 * updates both the PackageItem and the per-package preference through AppConfig.setSelected, which
 * NotificationService reads. Clicking a row starts PackageOption with the package name and label
 * as extras.
 */
package me.wellevex.pebblepluspro.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.ui.PackageOption;

/**
 * Rows of the app list: icon, label, notification count and a check box that selects the app.
 * Clicking a row opens the app's PackageOption screen.
 */
public class PackageAdapter extends BaseAdapter {

	private Context context;
	private List<PackageItem> data;
	private LayoutInflater inflater;

	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView count;
		CheckBox check;
	}

	/**
	 * The list is kept by reference; changes to it show only after notifyDataSetChanged.
	 */
	public PackageAdapter(Context context, List<PackageItem> data) {
		this.context = context;
		this.data = data;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PackageItem getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// attachToRoot is false because the ListView adds the row itself.
			convertView = inflater.inflate(R.layout.package_row, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.package_icon);
			holder.name = (TextView) convertView.findViewById(R.id.package_name);
			holder.count = (TextView) convertView.findViewById(R.id.package_count);
			holder.check = (CheckBox) convertView.findViewById(R.id.package_check);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final PackageItem item = getItem(position);
		holder.icon.setImageDrawable(item.getIcon());
		holder.name.setText(item.getName());
		// String.valueOf is needed because setText(int) would treat the count as a resource id.
		holder.count.setText(String.valueOf(item.getCnt()));

		// A recycled row still carries the previous item's listener, so it is removed before the
		// state is set.
		holder.check.setOnCheckedChangeListener(null);
		holder.check.setChecked(item.isChecked());
		// The listener captures this row's item, so a later toggle writes the right package even
		// after the view is recycled.
		holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				item.setChecked(isChecked);
				AppConfig.setSelected(context, item.getPackageName(), isChecked);
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PackageOption.class);
				// PackageOption reads these two extras by key.
				intent.putExtra("package_name", item.getPackageName());
				intent.putExtra("name", item.getName());
				context.startActivity(intent);
			}
		});

		return convertView;
	}
}
