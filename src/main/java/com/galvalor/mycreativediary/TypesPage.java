/*
 * Lists page types by name and opens IdeaPage for the chosen type.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalor.mycreativediary.pageController.PagesAdapter;

public class TypesPage extends Activity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_page);
		
		findViewById(R.id.screen).setBackgroundColor(VariableStorage.bgColor);
	}

	@Override
    protected void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.title)).setText("Странички по типам");
	    // Names are loaded on first need, and the list adapter is rebuilt on every resume.
	    if (VariableStorage.sNames == null)
	    	Utils.initSnames(getApplicationContext());
	    // Row ids run from 1 to n rather than from the 0-based position, e.g. three names give ids
	    // 1, 2 and 3.
	    long ids[] = new long[VariableStorage.sNames.length];
	    for (int i = 0; i<ids.length; i++)
	    	ids[i] = i+1;
	    ListView pagesList = findViewById(R.id.pageList);
	    pagesList.setAdapter(new PagesAdapter(ids, VariableStorage.sNames, this, false));
	    pagesList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this.getApplicationContext(), IdeaPage.class);
		// The id the list reports for the clicked row is passed on as the long page_type extra.
		intent.putExtra("page_type", id);
		startActivity(intent);
	}
}
