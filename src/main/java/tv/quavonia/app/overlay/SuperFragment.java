package tv.quavonia.app.overlay;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the overlay panes that hide the on-screen keyboard.
 */
public class SuperFragment extends Fragment {

    /**
     * Hides the keyboard of the focused view, or of this fragment's view when nothing has focus.
     * Does nothing before the fragment is attached.
     */
    protected void hideSoftKeyboard() {
        if (getActivity() == null) return;
        View view = getActivity().getCurrentFocus();
        if (view == null) view = getView();
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
