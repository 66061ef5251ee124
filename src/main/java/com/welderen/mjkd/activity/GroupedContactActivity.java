/*
 * Shows the contacts of one group, chosen by the ID extra, and opens CardActivity with the tapped
 * contact's model.
 */
package com.welderen.mjkd.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import com.welderen.mjkd.model.ContactModel;
import com.welderen.mjkd.superclass.MjkdActivity;
import com.welderen.mjkd.weidget.ContactListView;
import com.welderen.yhh.R;

public class GroupedContactActivity extends MjkdActivity implements
		AdapterView.OnItemClickListener {

	private ImageButton bt_back;
	private ContactListView lv_contact;

	@Override
	protected int setLayoutResID() {
		return R.layout.grouped_contact_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		lv_contact = (ContactListView) findViewById(R.id.lv_contact);

		bt_back.setOnClickListener(this);
		lv_contact.setOnItemClickListener(this);
		lv_contact.initAdapter();
		// getStringExtra returns null when the extra is absent. The group is loaded through
		// refresh(cid), where ContactActivity uses startRefresh for the ungrouped list.
		String cid = getIntent().getStringExtra("ID");
		lv_contact.refresh(cid);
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
		// Uses the same offset as ContactActivity: row 1 is contact 0, and a null model opens
		// nothing.
		ContactModel model = lv_contact.getAdapterItem(position - 1);
		if (model != null) {
			Intent i = new Intent(this, CardActivity.class);
			i.putExtra("MODEL", model);
			startActivity(i);
		}
	}

}
