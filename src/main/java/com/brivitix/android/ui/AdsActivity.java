/*
 * Abstract activity whose creation only runs BaseActivity's shared setup.
 */
package com.brivitix.android.ui;

import android.os.Bundle;

public abstract class AdsActivity  extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
}
