/*
 * Lists contact groups with pull-to-refresh and opens GroupedContactActivity for the tapped group,
 * passing the group's id as the ID extra.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.welderen.mjkd.adapter.ContactGroupAdapter;
import com.welderen.mjkd.model.ContactGroupModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.PullRefreshListView;
import com.welderen.yhh.R;

public class ContactGroupActivity extends MjkdActivity implements
		AdapterView.OnItemClickListener {

	private ImageButton bt_back;
	private PullRefreshListView lv_group;

	private ContactGroupAdapter mGroupAdapter;

	@Override
	protected int setLayoutResID() {
		return R.layout.contact_group_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		lv_group = (PullRefreshListView) findViewById(R.id.lv_group);

		bt_back.setOnClickListener(this);
		lv_group.setOnItemClickListener(this);
		lv_group.setOnActionListener(new PullRefreshListView.OnActionListener() {

			@Override
			public void refreshAction() {
				// mGroupAdapter is assigned only after this listener is registered. The listener
				// reads the field only when invoked, so the adapter has to be set before any
				// refresh is triggered.
				mGroupAdapter.refresh();
			}

			@Override
			public void loadMoreAction() {
			}
		});
		mGroupAdapter = new ContactGroupAdapter(context, lv_group);
		lv_group.setAdapter(mGroupAdapter);
		lv_group.startRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting 1 skips the list's leading row, so position 1 is group 0; a null result
		// opens nothing.
		ContactGroupModel model = mGroupAdapter.getItem(position - 1);
		if (model != null) {
			Intent intent = new Intent(this, GroupedContactActivity.class);
			intent.putExtra("ID", model.id);
			startActivity(intent);
		}
	}

}
