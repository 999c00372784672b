package tv.quavonia.app.overlay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

/**
 * Multi-choice dialog built from the "items" and "selections" arguments. A toggle is only logged,
 * and OK just closes the dialog.
 */
@Deprecated
public class FilterSelectDialog extends DialogFragment {

    /** Array de opciones para mostrar en el diálogo. */
    private String[] mItems;
    /** Array de selecciones preestablecidas que se mostrarán marcadas como tales. */
    private boolean[] mSelections;

    /**
     * Selections are matched to items by position, so both arrays should have the same length. A
     * null selections array shows every item unchecked.
     */
    public static FilterSelectDialog newInstance(String[] items, boolean[] selections) {
        Bundle bundle = new Bundle();
        bundle.putStringArray("items", items);
        bundle.putBooleanArray("selections", selections);
        FilterSelectDialog fragment = new FilterSelectDialog();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Se llama al invocar el diálogo.
     *
     * Si no hay selecciones preestablecidas, pasar un array de booleanos con todas las posiciones a
     * 'false' I.E.:
     * boolean boolArray[] = new boolean[opcionesString.length];
     * Arrays.fill(boolArray, 0, boolArray.length, false);
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only when the dialog is built through newInstance. Otherwise
        // getArguments() is null and this line throws.
        mItems = getArguments().getStringArray("items");
        mSelections = getArguments().getBooleanArray("selections");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogo = new AlertDialog.Builder(getActivity());
        dialogo.setTitle("Select")
                .setMultiChoiceItems(mItems, mSelections, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the index of the toggled entry in mItems.
                        Log.i("Dialogos", "Opción elegida: " + mItems[which]);
                    }
                });
        dialogo.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        return dialogo.create();
    }
}
