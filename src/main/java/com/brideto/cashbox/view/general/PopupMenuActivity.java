/*
 * Shows the strings passed in the launching intent as a list and ends with the tapped row's
 * position as its result, or with a cancelled result from the close button; callers supply a
 * String array under itemTextArrayExtra and read an int under itemIndexExtra.
 */
package com.brideto.cashbox.view.general;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pepperm.cashbox.demo.R;

import app.model.tse.BaseActivity;

import java.util.Arrays;
import java.util.List;

@Deprecated
public class PopupMenuActivity extends BaseActivity {
	public static String itemTextArrayExtra = "itemTextArray";
	public static String itemIndexExtra = "itemIndex";

	ListView listView;
	List<String> items;
	ArrayAdapter<String> adapter;

	@SuppressWarnings("UnusedDeclaration")
	public void onCloseBtnClick(View view) {
		// Cancelling sets no result intent, so the caller gets no index to read.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate runs the steps that must come before the window is created.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_popup_menu);

		listView = (ListView)findViewById(R.id.menuListView);
		items = Arrays.asList(getIntent().getStringArrayExtra(itemTextArrayExtra));
		adapter = new ArrayAdapter<>(this, R.layout.fragment_popup_menuitem, items);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The position is zero-based and matches the index in the passed array, so tapping
				// the third row returns 2.
				intent.putExtra(itemIndexExtra, position);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}


}
