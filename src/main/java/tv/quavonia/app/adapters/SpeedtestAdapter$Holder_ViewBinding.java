/*
 * Unbinder for SpeedtestAdapter.Holder: the constructor looks up the four row views by id and
 * stores them in the holder's fields, and unbind clears those fields and its own target reference.
 * Unbind may run once per binding.
 */
package tv.quavonia.app.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import iptv.quavonia.tv.R;

public class SpeedtestAdapter$Holder_ViewBinding implements Unbinder {
  private SpeedtestAdapter.Holder target;

  @UiThread
  public SpeedtestAdapter$Holder_ViewBinding(SpeedtestAdapter.Holder target, View source) {
    this.target = target;

    // Each lookup throws if the view is missing or not of the given type; the quoted field name
    // appears in that error.
    target.tvName = Utils.findRequiredViewAsType(source, R.id.tvName, "field 'tvName'", TextView.class);
    target.tvSpeed = Utils.findRequiredViewAsType(source, R.id.tvSpeed, "field 'tvSpeed'", TextView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.tvTime, "field 'tvTime'", TextView.class);
    target.mBar = Utils.findRequiredViewAsType(source, R.id.pbProgress, "field 'mBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SpeedtestAdapter.Holder target = this.target;
    // A second unbind finds target already null and throws instead of clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvName = null;
    target.tvSpeed = null;
    target.tvTime = null;
    target.mBar = null;
  }
}
