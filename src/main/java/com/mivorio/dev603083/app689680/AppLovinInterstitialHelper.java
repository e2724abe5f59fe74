/*
 * Adapts AppLovin interstitials to InterstitialHelperBase. loadAd creates a dialog, registers this
 * object as both load and display listener, and requests the next interstitial, so adReceived
 * later supplies the ad that showAd renders. An ad counts as loaded only once both the dialog and
 * the received ad are set. Hiding, a load failure, release and reset all clear both fields, so
 * every shown or failed ad needs a fresh loadAd. Static helpers initialize the SDK and forward
 * user consent.
 */
package com.mivorio.dev603083.app689680;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper
  extends InterstitialHelperBase
  implements AppLovinAdDisplayListener, AppLovinAdLoadListener
{
  private String appKey = null;
  private AppLovinInterstitialAdDialog interstitial;
  private AppLovinAd loadedAd;
  
  public AppLovinInterstitialHelper(String appKey)
  {
    this.appKey = appKey;
  }
  
  static void initSdk(Context context)
  {
    if (context == null) {
      return;
    }
    AppLovinSdk.initializeSdk(context);
  }
  
  // Passes the consent to AppLovin only when it differs from the stored value.
  static void setConsent(Context context, boolean consent)
  {
    if (context == null) {
      return;
    }
    // Consent is remembered under "applovin_consent" in the default shared preferences. With no
    // stored value the update always happens; with a stored true and a new false it also happens.
    boolean consentStored = PreferenceManager.getDefaultSharedPreferences(context).contains("applovin_consent");
    boolean needsUpdate = true;
    if (consentStored)
    {
      // The default of true is never used, because this read only happens after contains returned
      // true.
      boolean storedConsent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("applovin_consent", true);
      needsUpdate = true;
      if (storedConsent == consent) {
        needsUpdate = false;
      }
    }
    if (needsUpdate)
    {
      AppLovinPrivacySettings.setHasUserConsent(consent, context);
      PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", consent).apply();
    }
  }
  
  @Override
  protected final int getAdType()
  {
    return AdNetwork.APPLOVIN;
  }
  
  @Override
  protected final boolean isAvailable()
  {
    return true;
  }
  
  @Override
  protected final boolean isLoaded(Context context)
  {
    // Returns false between loadAd and adReceived, because loadedAd is still null in that window.
    return (this.interstitial != null) && (this.loadedAd != null);
  }
  
  @Override
  protected final boolean loadAd(Activity activity)
  {
    boolean created = false;
    if (activity != null)
    {
      AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
      // The dialog is replaced on every call, so an earlier unshown ad is dropped once the next
      // adReceived overwrites loadedAd.
      this.interstitial = AppLovinInterstitialAd.create(sdk, activity);
      if (this.interstitial != null)
      {
        this.interstitial.setAdLoadListener(this);
        this.interstitial.setAdDisplayListener(this);
        sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
      }
      // Success means only that the dialog and request were created; the ad itself arrives later
      // through adReceived or failedToReceiveAd.
      if (this.interstitial != null) {
        created = true;
      }
    }
    return created;
  }
  
  @Override
  public final void adDisplayed(AppLovinAd ad) {}
  
  @Override
  public final void adHidden(AppLovinAd ad)
  {
    this.interstitial = null;
    this.loadedAd = null;
    // Both base callbacks fire, hidden before dismissed, after the fields are cleared, so isLoaded
    // is already false inside them.
    onInterstitialHidden();
    onInterstitialDismissed();
  }
  
  @Override
  public final void adReceived(AppLovinAd ad)
  {
    this.loadedAd = ad;
  }
  
  @Override
  public final void failedToReceiveAd(int errorCode)
  {
    this.interstitial = null;
    this.loadedAd = null;
    onInterstitialLoadFailed();
  }
  
  @Override
  protected final void release(Activity activity)
  {
    this.interstitial = null;
    this.loadedAd = null;
  }
  
  @Override
  protected final void reset()
  {
    this.interstitial = null;
    this.loadedAd = null;
  }
  
  @Override
  protected final boolean showAd(Activity activity)
  {
    if (this.interstitial == null)
    {
      Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - mInterstitial is null.");
      return false;
    }
    if (this.loadedAd == null)
    {
      Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
      return false;
    }
    // The base class is told before rendering starts.
    onInterstitialShowing(activity);
    this.interstitial.showAndRender(this.loadedAd);
    return true;
  }
}
