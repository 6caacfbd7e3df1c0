package com.mivorio.dev640835.app634405;

import android.widget.ArrayAdapter;
import android.widget.ListView;

/** A screen that lists sections and opens the one tapped. */
public abstract class DashboardActivity extends MivorioActivity {

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
	}

	/** Shows the titles in the list; the subclass hears the taps. */
	protected void setItems(CharSequence[] titles, ListView.OnItemClickListener listener) {
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(listener);
	}
}
