/*
 * Builds a template preview by adding views to the preview layout. addElement is a click handler
 * in which only the caption button adds anything, a CustomText inflated from the template_caption
 * layout.
 */
package com.galvalor.mycreativediary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.galvalor.mycreativediary.customElements.CustomText;

public class TemplateEdit extends Activity{
	private LinearLayout llPreview;
	private LayoutInflater inflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_template_edit);
		
		llPreview = findViewById(R.id.preview);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void addElement(View view) {
		int id = view.getId();
		switch(id) {
		case R.id.addCaption:
			// The layout is looked up by name; getIdentifier returns 0 when no such layout exists
			// in the package.
			int iCaption = getResources().getIdentifier("template_caption",
														"layout",
														"com.galvalor.mycreativediary");
			CustomText text = (CustomText) inflater.inflate(iCaption, null);
			text.setText("test text");
			llPreview.addView(text);
		default:
			break;
		}
	}
}
