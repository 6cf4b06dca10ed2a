/*
 * Robolectric test of two things: an ApiConfiguration that overrides only getKioskPointOfSaleMid
 * returns that value from getKioskBusinessMid, and the application label the package manager
 * reports equals the app_name string resource.
 */
package com.evdarix.networking;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiConfigurationTest
{
  // The V4 auth params send the business id: an app that only sets its point of sale sends that.
  @Test
  public void businessMidFallsBackToPointOfSaleAndAppResourcesLoad()
  {
    ApiConfiguration configuration = new ApiConfiguration()
    {
      @Override
      public String getKioskPointOfSaleMid() { return "pos-1"; }
    };
    assertEquals("pos-1", configuration.getKioskBusinessMid());

    // Passes only if the application's manifest label resolves to that same string.
    Context context = RuntimeEnvironment.getApplication();
    assertEquals(context.getString(com.evdarix.mlks.R.string.app_name),
        context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
  }
}
