package cz.seldavik.teslahlas;

import android.content.DialogInterface;

import org.json.JSONObject;

/**
 * Dialog click handler that forwards its captured values, followed by the clicked dialog and the
 * button index, to the owner's handler. The JSONObject is shared by reference, so changes made
 * before the click are visible there.
 */
final class OwnerActivityOnClickListener43 implements DialogInterface.OnClickListener {
    private final OwnerActivity owner;
    private final long id;
    private final String text1;
    private final String text2;
    private final String text3;
    private final String text4;
    private final String text5;
    private final String text6;
    private final String text7;
    private final String text8;
    private final JSONObject object;
    private final String text9;

    OwnerActivityOnClickListener43(OwnerActivity owner, long id, String text1, String text2, String text3, String text4, String text5,
     String text6, String text7, String text8, JSONObject object, String text9) {
        this.owner = owner;
        this.id = id;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.text8 = text8;
        this.object = object;
        this.text9 = text9;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner._lambda$43$cz_seldavik_teslahlas_OwnerActivity(id, text1, text2, text3, text4, text5, text6, text7, text8, object, text9, dialog, which);
    }
}
