/*
 * Base for the app's fragments, requiring each one to reload its content on request and to supply
 * a title string resource id.
 */
package tv.quavonia.app;

import android.support.v4.app.Fragment;

abstract class AppFragment extends Fragment {
    public abstract void refreshFragment();
    public abstract int getTitleId();
}
