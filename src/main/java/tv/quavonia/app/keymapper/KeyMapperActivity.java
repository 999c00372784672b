/*
 * Lets the user reassign the key code for each player action. It loads the current list from
 * KeyManager, shows it through KeyMapperAdapter, and opens KeyEnterDialog when a row is clicked;
 * the captured code goes into that row's item unless it is a D-pad arrow. Edits live only in
 * mKeysList, which the adapter shares, until Save checks for duplicate codes, persists the list
 * and returns RESULT_OK. Reset swaps in the defaults without saving.
 */
package tv.quavonia.app.keymapper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import iptv.quavonia.tv.R;

import java.util.List;

public class KeyMapperActivity extends AppCompatActivity {

    private List<KeyItem> mKeysList;
    private KeyManager mKeyManager;
    private KeyMapperAdapter mAdapter;

    @BindView(R.id.listKeys)
    ListView mListView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_key_mapper);
        ButterKnife.bind(this);

        // Set as the default so that leaving without saving reports cancellation; only onSave
        // switches to RESULT_OK.
        setResult(RESULT_CANCELED);

        mKeyManager = KeyManager.getInstance(this);
        mKeysList = mKeyManager.getConfig();
        // The adapter holds this same list object, so edits to mKeysList appear after
        // notifyDataSetChanged and are seen by its duplicate checks.
        mAdapter = new KeyMapperAdapter(KeyMapperActivity.this, mKeysList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
                // The final position is captured so the callback, which runs a second after the
                // last key, updates the row that was clicked.
                KeyEnterDialog dialog = new KeyEnterDialog(KeyMapperActivity.this, mKeysList.get(position).getName());
                dialog.setCodeEnterListener(new KeyEnterDialog.CodeEnterListener() {
                    @Override
                    public void codeEntered(int code) {
                        if ( !invalidCode(code) ) {
                            // Only the code changes and the base code stays, so the row's action
                            // is now triggered by the new key.
                            mKeysList.get(position).setCode(code);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(KeyMapperActivity.this, R.string.toast_key_mapper_system_key, Toast.LENGTH_LONG).show();
                        }

                    }
                });
                dialog.show();
            }
        });

    }

    @OnClick(R.id.btnSave)
    void onSave(){

        // Saving is refused while two rows share a code, because getKey would resolve such a code
        // to the first match only.
        if ( mAdapter.hasErrors() ) {
            Toast.makeText(KeyMapperActivity.this, R.string.toast_key_mapper_conflict, Toast.LENGTH_LONG).show();
        } else {
            setResult(RESULT_OK);
            KeyManager.getInstance(this).saveConfig(mKeysList);
            finish();
        }

    }

    @OnClick(R.id.btnKeysReset)
    void onReset() {
        // The list is cleared and refilled in place rather than replaced, because the adapter
        // keeps a reference to this list.
        mKeysList.clear();
        mKeysList.addAll(mKeyManager.getDefaultConfigList());
        mAdapter.notifyDataSetChanged();
    }

    // D-pad keys are reserved for navigation
    private boolean invalidCode(int code) {
        return code == KeyEvent.KEYCODE_DPAD_DOWN
                || code == KeyEvent.KEYCODE_DPAD_LEFT
                || code == KeyEvent.KEYCODE_DPAD_RIGHT
                || code == KeyEvent.KEYCODE_DPAD_UP;
    }
}
