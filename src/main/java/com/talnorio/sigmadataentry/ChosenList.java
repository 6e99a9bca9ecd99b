package com.talnorio.sigmadataentry;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

public class ChosenList extends Activity {
	
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Only sets the layout; nothing is read back from savedInstanceState.
			setContentView(R.layout.activity_chosen_list);
			
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.chosen_list, menu);
			// Returning true makes the chosen_list menu appear.
			return true;
		}
	
}
