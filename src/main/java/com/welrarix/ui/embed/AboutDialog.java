/*
 * Shows an untitled dialog with the image_view layout whose back button dismisses it.
 */
package com.welrarix.ui.embed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.welrarix.R;

public class AboutDialog extends Dialog {

	private Button btnBack;

	public AboutDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view);
		// findView must follow setContentView, and setListener must follow findView, because the
		// listener is attached to btnBack.
		findView();
		setListener();
	}

	private void findView() {
		btnBack = (Button) findViewById(R.id.image_view_back);
	}

	private void setListener() {
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
