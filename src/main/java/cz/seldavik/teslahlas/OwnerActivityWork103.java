package cz.seldavik.teslahlas;

import org.json.JSONObject;

/**
 * Passes its captured values to the owner's handler in the order given to the constructor. Arrays
 * are held by reference, so the handler sees later changes to their elements. Exceptions propagate
 * to whoever runs the Work.
 */
final class OwnerActivityWork103 implements OwnerActivity.Work {
    private final OwnerActivity owner;
    private final JSONObject[] arrayA;
    private final String textA;
    private final JSONObject[] arrayB;
    private final String textB;
    private final boolean flag;
    private final String textC;
    private final JSONObject[] arrayC;
    private final JSONObject[] arrayD;
    private final JSONObject[] arrayE;

    OwnerActivityWork103(OwnerActivity owner, JSONObject[] arrayA, String textA, JSONObject[] arrayB, String textB, boolean flag,
       String textC, JSONObject[] arrayC, JSONObject[] arrayD, JSONObject[] arrayE) {
        this.owner = owner;
        this.arrayA = arrayA;
        this.textA = textA;
        this.arrayB = arrayB;
        this.textB = textB;
        this.flag = flag;
        this.textC = textC;
        this.arrayC = arrayC;
        this.arrayD = arrayD;
        this.arrayE = arrayE;
    }

    @Override
    public void run() throws Exception {
        owner._lambda$103$cz_seldavik_teslahlas_OwnerActivity(arrayA, textA, arrayB, textB, flag, textC, arrayC, arrayD, arrayE);
    }
}
