/*
 * Shows the launcher layout, starts `MainActivity` and finishes itself, so pressing back from
 * `MainActivity` does not return here.
 */
package de.torrera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class LauncherActivity extends Activity {
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.launcher_activity);

    Intent startIntent = new Intent(this, MainActivity.class);
    startActivity(startIntent);
    finish();
  }
}
