/*
 * Shows an intro screen with two buttons, and both of them close it. Skip opens only the home
 * screen. Get started opens home and then the explore screen on top of it.
 */
package edu.nornedor.birds.ebird.activities.explore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.activities.HomeActivity;

public class ExploreStartScreen extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.explore_existing_user1);
		
		TextView skipButton = findViewById(R.id.skipButton);
		TextView getStartedButton = findViewById(R.id.getStartedButton);
		
		skipButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ExploreStartScreen.this, HomeActivity.class);
				startActivity(i);
				// Finishing here means back from home does not return to this intro.
				finish();
			}
		});
		
		getStartedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ExploreStartScreen.this, HomeActivity.class);
				startActivity(i);
				// Explore is started after home so it ends up on top, and back from explore lands
				// on home instead of on this screen.
				Intent explore = new Intent(ExploreStartScreen.this, ExploreActivityV2.class);
				startActivity(explore);
				finish();
			}
		});
	}
}
