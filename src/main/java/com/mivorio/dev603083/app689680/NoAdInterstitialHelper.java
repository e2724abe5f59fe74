/*
 * Inert interstitial helper. It reports network NONE and unavailable, and is never loaded. Load
 * and show requests both return false without doing anything, and reset has nothing to clear.
 */
package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Context;

public final class NoAdInterstitialHelper
  extends InterstitialHelperBase
{
  @Override
  protected final int getAdType()
  {
    return AdNetwork.NONE;
  }
  
  @Override
  protected final boolean isAvailable()
  {
    return false;
  }
  
  @Override
  protected final boolean isLoaded(Context context)
  {
    return false;
  }
  
  @Override
  protected final boolean loadAd(Activity activity)
  {
    return false;
  }
  
  @Override
  protected final void reset() {}
  
  @Override
  protected final boolean showAd(Activity activity)
  {
    return false;
  }
}
