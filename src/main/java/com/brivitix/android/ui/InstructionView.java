/*
 * Shows the usage instructions with the shared fonts applied and closes when the user presses the
 * ready button.
 */
package com.brivitix.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Instruction on how to use the app. 
 * 
 */
public class InstructionView extends BaseActivity {

	private Button readyButton;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction);

		// The title and section headings get the bold font, and the steps under them get the
		// regular one.
		TextView label1 = (TextView) findViewById(R.id.label_ins_title);
		label1.setTypeface(mainBoldFont);

		TextView label2 = (TextView) findViewById(R.id.label_ins_install);
		label2.setTypeface(mainBoldFont);

		TextView label3 = (TextView) findViewById(R.id.label_ins_install1);
		label3.setTypeface(mainFont);

		TextView label4 = (TextView) findViewById(R.id.label_ins_install2);
		label4.setTypeface(mainFont);

		TextView label8 = (TextView) findViewById(R.id.label_ins_use);
		label8.setTypeface(mainBoldFont);

		TextView label9 = (TextView) findViewById(R.id.label_ins_use1);
		label9.setTypeface(mainFont);

		TextView label10 = (TextView) findViewById(R.id.label_ins_use2);
		label10.setTypeface(mainFont);

		TextView label11 = (TextView) findViewById(R.id.label_ins_use3);
		label11.setTypeface(mainFont);

		TextView label12 = (TextView) findViewById(R.id.label_ins_use4);
		label12.setTypeface(mainFont);

		// This button is the screen's only control; pressing it finishes this activity.
		readyButton = (Button) findViewById(R.id.btnImReady);
		readyButton.setTypeface(mainBoldFont);
		readyButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				InstructionView.this.finish();
			}
		});

	}

	/** {@inheritDoc} */
	@Override
	protected boolean isSkipSearchButton() {
		// Reports true to the BaseActivity hook for skipping the search button.
		return true;
	}

}
