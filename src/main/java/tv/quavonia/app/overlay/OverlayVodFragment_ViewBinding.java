/*
 * Connects OverlayVodFragment's annotated view fields to the views with matching ids in an
 * inflated layout and routes clicks on the search button to onSearch. The constructor runs when
 * the fragment calls ButterKnife.bind; unbind clears every field and the click listener. Since
 * target is set to null first, unbind can succeed only once.
 */
package tv.quavonia.app.overlay;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import iptv.quavonia.tv.R;

public class OverlayVodFragment_ViewBinding implements Unbinder {
  private OverlayVodFragment target;

  private View btnFilterSearchView;

  @UiThread
  public OverlayVodFragment_ViewBinding(final OverlayVodFragment target, View source) {
    this.target = target;

    View view;
    target.mEtFilterText = Utils.findRequiredViewAsType(source, R.id.etFilterText, "field 'mEtFilterText'", EditText.class);
    // The search button is both a field and a click target, so its view is kept for unbind to
    // detach the listener.
    view = Utils.findRequiredView(source, R.id.btnFilterSearch, "field 'mBtnFilterSearch' and method 'onSearch'");
    target.mBtnFilterSearch = Utils.castView(view, R.id.btnFilterSearch, "field 'mBtnFilterSearch'", Button.class);
    btnFilterSearchView = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so a rapid double
    // tap runs onSearch once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSearch();
      }
    });
    // Each lookup throws an exception naming the field when the id is absent from the layout or
    // the view has another type.
    target.mTvFilterType = Utils.findRequiredViewAsType(source, R.id.tvFilterType, "field 'mTvFilterType'", TextView.class);
    target.mTvFilterGenre = Utils.findRequiredViewAsType(source, R.id.tvFilterGenre, "field 'mTvFilterGenre'", TextView.class);
    target.mTvFilterYear = Utils.findRequiredViewAsType(source, R.id.tvFilterYear, "field 'mTvFilterYear'", TextView.class);
    target.mTvFilterKinipoisk = Utils.findRequiredViewAsType(source, R.id.tvFilterKinipoisk, "field 'mTvFilterKinipoisk'", TextView.class);
    target.mTvFilterImdb = Utils.findRequiredViewAsType(source, R.id.tvFilterImdb, "field 'mTvFilterImdb'", TextView.class);
    target.mTvSort = Utils.findRequiredViewAsType(source, R.id.tvSort, "field 'mTvSort'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rvVOD, "field 'mRecyclerView'", RecyclerView.class);
    target.mRbAll = Utils.findRequiredViewAsType(source, R.id.rbAll, "field 'mRbAll'", RadioButton.class);
    target.mRbFav = Utils.findRequiredViewAsType(source, R.id.rbFav, "field 'mRbFav'", RadioButton.class);
    target.mBtnAll = Utils.findRequiredViewAsType(source, R.id.btnAll, "field 'mBtnAll'", Button.class);
    target.mBtnFav = Utils.findRequiredViewAsType(source, R.id.btnFav, "field 'mBtnFav'", Button.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    OverlayVodFragment target = this.target;
    // A second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtFilterText = null;
    target.mBtnFilterSearch = null;
    target.mTvFilterType = null;
    target.mTvFilterGenre = null;
    target.mTvFilterYear = null;
    target.mTvFilterKinipoisk = null;
    target.mTvFilterImdb = null;
    target.mTvSort = null;
    target.mRecyclerView = null;
    target.mRbAll = null;
    target.mRbFav = null;
    target.mBtnAll = null;
    target.mBtnFav = null;

    btnFilterSearchView.setOnClickListener(null);
    btnFilterSearchView = null;
  }
}
