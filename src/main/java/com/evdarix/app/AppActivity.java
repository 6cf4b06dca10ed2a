/*
 * Main activity that, on creation, queues push-token registration when the configuration enables
 * notifications. It also shows any message carried in the KIOSK_DISPLAY_MESSAGE intent extra as an
 * alert dialog. The launch intent and any intent delivered later to the running activity both go
 * through handleIntent.
 */
package com.evdarix.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.evdarix.app.generated.BaseActivity;
import com.rogers.macleans.R;

public final class AppActivity extends BaseActivity
{
  public void handleIntent(Intent intent)
  {
    // Intents without the extra are ignored, so an ordinary launch shows no dialog.
    if (intent.hasExtra("KIOSK_DISPLAY_MESSAGE")) {
      new AlertDialog.Builder(this)
              .setTitle(getAppConfiguration().kioskTitle(this))
              .setMessage(intent.getStringExtra("KIOSK_DISPLAY_MESSAGE"))
              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
              })
              .setIcon(R.mipmap.ic_launcher).show();
    }
  }
  
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    if (getAppConfiguration().pushEnableNotifications()) {
      AppRegistrationIntentService.enqueueWork(this, new Intent());
    }
    handleIntent(getIntent());
  }
  
  @Override
  public void onNewIntent(Intent intent)
  {
    handleIntent(intent);
    super.onNewIntent(intent);
  }
}
