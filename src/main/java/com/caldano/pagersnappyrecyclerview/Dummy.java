/*
 * Activity that only shows the activity_dummy layout when created, with no further state or
 * behavior.
 */
package com.caldano.pagersnappyrecyclerview;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class Dummy extends Activity
{
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dummy);
	}
}
