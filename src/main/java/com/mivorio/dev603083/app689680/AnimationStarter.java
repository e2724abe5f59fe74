/*
 * Runnable that starts a stored Animation on a View when run, holding the view only weakly so that
 * a pending task does not keep it alive.
 */
package com.mivorio.dev603083.app689680;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter
  implements Runnable
{
  private final Animation animation;
  private final WeakReference<View> viewRef;
  
  public AnimationStarter(View view, Animation animation)
  {
    this.viewRef = new WeakReference<View>(view);
    this.animation = animation;
  }
  
  @Override
  public final void run()
  {
    // Nothing runs if the view has been collected, the animation is null, or the view is GONE.
    View view = this.viewRef.get();
    if ((view != null) && (animation != null))
    {
      // Skip views that are gone.
      if (view.getVisibility() == View.GONE) {
        return;
      }
      view.startAnimation(animation);
    }
  }
}
