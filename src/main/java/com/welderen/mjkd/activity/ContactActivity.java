/*
 * Shows the contact list with a button to the contact groups screen, and opens CardActivity with
 * the tapped contact's model.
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

public class ContactActivity extends MjkdActivity implements
		AdapterView.OnItemClickListener {

	private ImageButton bt_back;
	private ImageButton bt_group;
	private ContactListView lv_contact;

	@Override
	protected int setLayoutResID() {
		return R.layout.contact_activity;
	}

	@Override
	protected void onCreateView() {
		bt_back = (ImageButton) findViewById(R.id.bt_back);
		bt_group = (ImageButton) findViewById(R.id.bt_group);
		lv_contact = (ContactListView) findViewById(R.id.lv_contact);

		bt_back.setOnClickListener(this);
		bt_group.setOnClickListener(this);
		lv_contact.setOnItemClickListener(this);
		lv_contact.initAdapter();
		lv_contact.startRefresh();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			finish();
			break;

		case R.id.bt_group:
			Intent i = new Intent(this, ContactGroupActivity.class);
			startActivity(i);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Subtracting 1 maps list positions to adapter items, so position 1 is contact 0; when
		// getAdapterItem returns null, nothing is opened.
		ContactModel model = lv_contact.getAdapterItem(position - 1);
		if (model != null) {
			Intent i = new Intent(this, CardActivity.class);
			// The whole ContactModel is passed to CardActivity as the MODEL extra, so the card
			// screen needs no lookup of its own.
			i.putExtra("MODEL", model);
			startActivity(i);
		}
	}

}
