package cz.seldavik.teslahlas;

import org.json.JSONObject;

/**
 * Runnable that hands its captured values unchanged, in constructor order, to the owner's handler.
 * The arrays are shared, not copied, so element changes made before run() are visible to the
 * handler.
 */
final class OwnerActivityRunnable104 implements Runnable {
    private final OwnerActivity owner;
    private final String text1;
    private final String text2;
    private final boolean flag;
    private final JSONObject[] arrayA;
    private final JSONObject[] arrayB;
    private final JSONObject[] arrayC;
    private final String text3;
    private final JSONObject[] arrayD;
    private final JSONObject[] arrayE;

    OwnerActivityRunnable104(OwnerActivity owner, String text1, String text2, boolean flag, JSONObject[] arrayA,
             JSONObject[] arrayB, JSONObject[] arrayC, String text3, JSONObject[] arrayD, JSONObject[] arrayE) {
        this.owner = owner;
        this.text1 = text1;
        this.text2 = text2;
        this.flag = flag;
        this.arrayA = arrayA;
        this.arrayB = arrayB;
        this.arrayC = arrayC;
        this.text3 = text3;
        this.arrayD = arrayD;
        this.arrayE = arrayE;
    }

    @Override
    public void run() {
        owner._lambda$104$cz_seldavik_teslahlas_OwnerActivity(text1, text2, flag, arrayA, arrayB, arrayC, text3, arrayD, arrayE);
    }
}
