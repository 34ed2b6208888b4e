package cz.seldavik.teslahlas;

import org.json.JSONObject;

/**
 * Work that forwards its captured values to the owner's handler in constructor order. Arrays and
 * the JSONObject are shared by reference, not copied. Any exception from the handler propagates
 * out of run().
 */
final class OwnerActivityWork44 implements OwnerActivity.Work {
    private final OwnerActivity owner;
    private final String text1;
    private final JSONObject[] arrayA;
    private final String text2;
    private final long id;
    private final String text3;
    private final JSONObject[] arrayB;
    private final String text4;
    private final String text5;
    private final String text6;
    private final String text7;
    private final JSONObject object;
    private final String text8;

    OwnerActivityWork44(OwnerActivity owner, String text1, JSONObject[] arrayA, String text2, long id, String text3, JSONObject[] arrayB,
       String text4, String text5, String text6, String text7, JSONObject object, String text8) {
        this.owner = owner;
        this.text1 = text1;
        this.arrayA = arrayA;
        this.text2 = text2;
        this.id = id;
        this.text3 = text3;
        this.arrayB = arrayB;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
        this.text7 = text7;
        this.object = object;
        this.text8 = text8;
    }

    @Override
    public void run() throws Exception {
        owner._lambda$44$cz_seldavik_teslahlas_OwnerActivity(text1, arrayA, text2, id, text3, arrayB, text4, text5, text6, text7, object, text8);
    }
}
