/*
 * Passes incoming links on: an intent's data URI is re-sent to MainActivity as a VIEW intent, and
 * this activity then finishes, even when there was nothing to forward.
 */
package com.dalsalia;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class TagActivity extends Activity {

  private final void forward(Intent intent) {
    if (intent == null) return;
    Uri uri = intent.getData();
    if (uri == null) return;
    Intent forward = new Intent(this, MainActivity.class);
    forward.setAction(Intent.ACTION_VIEW);
    forward.setData(uri);
    // SINGLE_TOP lets a MainActivity already on top of the task receive the URI through
    // onNewIntent instead of a new instance.
    forward.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    startActivity(forward);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    forward(getIntent());
    finish();
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    forward(intent);
    finish();
  }
}
