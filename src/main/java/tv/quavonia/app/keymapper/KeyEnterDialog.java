/*
 * Captures one remote or keyboard key for remapping. The dialog is titled with the action name,
 * shows the code of each key event its text view receives, and reports the code to the listener
 * one second after keys stop arriving, then dismisses itself. Each new event cancels the pending
 * report and schedules a fresh one, so only the last key of a burst is delivered.
 * setCodeEnterListener must be called before any key arrives, because the report calls the
 * listener without a null check.
 */
package tv.quavonia.app.keymapper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import iptv.quavonia.tv.R;

public class KeyEnterDialog extends Dialog {

    public interface CodeEnterListener{
        void codeEntered(int code);
    }

    private TextView mTextView;
    private Handler mHandler;
    private Runnable runnable;
    private String mName;
    private CodeEnterListener mCodeEnterListener;
    private Context mContext;

    public KeyEnterDialog(Context context, String name) {
        super(context);
        this.mContext = context;
        this.mName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_enter_key);
        getWindow().setTitle(mName);
        mHandler = new Handler();
        mTextView = (TextView) findViewById(R.id.tvNewKey);
        mTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, final KeyEvent event) {

                // Cancelling the earlier runnable restarts the wait: presses at 0 ms and 600 ms
                // deliver only the second key, at 1600 ms.
                if ( runnable != null){
                    mHandler.removeCallbacks(runnable);
                }

                // Report the key once no further key arrives within a second
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Uses the last captured event, which can be a key-up as well as a
                        // key-down; both carry the same key code.
                        mCodeEnterListener.codeEntered(event.getKeyCode());
                        dismiss();
                    }
                };

                mHandler.postDelayed(runnable, 1000);
                mTextView.setText(String.valueOf(event.getKeyCode()));
                // Returning true consumes every key, so none is passed on to other key handling
                // while the dialog is capturing.
                return true;
            }
        });

        // Focus is requested after a short delay so the text view receives key events once the
        // dialog is on screen.
        mTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                mTextView.requestFocus();
            }
        }, 300);
    }

    public void setCodeEnterListener(CodeEnterListener codeEnterListener) {
        this.mCodeEnterListener = codeEnterListener;
    }

}
