/*
 * Shows a dialog that lists strings and reports which row the user taps. onCreate inflates the
 * layout, and findID attaches a ListAdapter over list_data. Tapping a row calls the listener with
 * its position, refreshes the list and dismisses the dialog. The background closes the dialog only
 * after setCanceledOnTouchOutside(true). updateDialogList re-renders after the caller changes the
 * list passed in, which the dialog holds by reference.
 */
package com.evvinex.zhjs.help;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.dygattend.help.InterfaceClass;

import java.util.ArrayList;

public class DialogChooseItem extends Dialog {

	private Context context;
	private boolean can_close = false;
	private ArrayList<String> list_data = new ArrayList<>();
	private InterfaceClass.DygAdapterClick listener;
	private ListAdapter adapter = null;

	/**
	 * With this constructor the list stays empty and there is no listener.
	 */
	public DialogChooseItem(Context context) {
		super(context, R.style.Translucent_NoTitle);
		this.context = context;
	}

	public DialogChooseItem(Context activity, ArrayList<String> data,
			InterfaceClass.DygAdapterClick listener) {
		super(activity, R.style.Translucent_NoTitle);
		this.context = activity;
		this.listener = listener;
		this.list_data = data;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_choose_item);
		findID();
	}

	private void findID() {
		RelativeLayout dialog_bg = findViewById(R.id.dialog_bg);
		ListView dialog_choose_listview = findViewById(R.id.dialog_choose_listview);
		adapter = new ListAdapter();
		dialog_choose_listview.setAdapter(adapter);
		dialog_bg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (can_close) {
					dismiss();
				}
			}
		});
	}

	/**
	 * Does nothing before onCreate has built the adapter; afterwards it re-reads list_data, the
	 * same list object the constructor received.
	 */
	public void updateDialogList() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Stores the flag locally because taps on dialog_bg are handled by the listener set in findID,
	 * which checks this flag before dismissing.
	 */
	public void setCanceledOnTouchOutside(boolean cancel) {
		can_close = cancel;
		super.setCanceledOnTouchOutside(cancel);
	}

	public class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list_data.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			try {
				LayoutInflater inflater = LayoutInflater.from(context);
				ViewHolder view = null;
				// A new row builds a ViewHolder; a recycled row reuses the one stored as its tag,
				// which is set at the end of every call.
				if (convertView == null) {
					view = new ViewHolder();
					convertView = inflater.inflate(
							R.layout.dialog_choose_adapter_item, null);
					view.dialog_item_bg = convertView
							.findViewById(R.id.dialog_item_bg);
					view.dialog_item_tv = convertView
							.findViewById(R.id.dialog_item_tv);
					view.dialog_item_bottom = convertView
							.findViewById(R.id.dialog_item_bottom);
					view.dialog_item_top = convertView
							.findViewById(R.id.dialog_item_top);
				} else {
					view = (ViewHolder) convertView.getTag();
				}
				try {
					// Both dividers are reset first because a recycled row may carry hidden ones.
					// Then the first row loses its top divider and the last row its bottom one, so
					// a one-item list shows neither.
					view.dialog_item_top.setVisibility(View.VISIBLE);
					view.dialog_item_bottom.setVisibility(View.VISIBLE);
					if (position == 0) {
						view.dialog_item_top.setVisibility(View.GONE);
					}
					if (position == (list_data.size() - 1)) {
						view.dialog_item_bottom.setVisibility(View.GONE);
					}
					String str = list_data.get(position);
					view.dialog_item_tv
							.setText(Utils.isEmpty(str) ? "" : str);
					// The listener is replaced on each bind so the captured position matches the
					// row now shown. If listener.OnClick throws, the refresh and dismiss are
					// skipped.
					view.dialog_item_bg
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									try {
										listener.OnClick(position);
										notifyDataSetChanged();
										dismiss();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
				} catch (Exception e) {
					e.printStackTrace();
				}
				convertView.setTag(view);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

		class ViewHolder {
			LinearLayout dialog_item_bg;
			TextView dialog_item_tv;
			View dialog_item_bottom;
			View dialog_item_top;
		}
	}
}
