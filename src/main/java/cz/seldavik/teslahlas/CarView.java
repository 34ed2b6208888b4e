/*
 * Paints a fixed side-view car illustration. Every shape is drawn in a 360×160 design space, and
 * the canvas is scaled so that space fills the view. One Paint is reused throughout, so each color
 * or shader set stays in effect until the next change.
 */
package cz.seldavik.teslahlas;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

final class CarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    CarView(Context context) { super(context); setContentDescription("Ilustrace elektrického auta"); }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // Scaling is independent per axis, so the drawing stretches: a 720×160 view doubles only
        // the x coordinates.
        canvas.scale(getWidth()/360f, getHeight()/160f);
        // Dark oval under the wheels acts as a ground shadow.
        paint.setColor(0xFF192C34); canvas.drawOval(36,122,328,147,paint);
        Path body=new Path(); body.moveTo(30,113); body.lineTo(39,88); body.quadTo(46,76,73,75); body.lineTo(110,45); body.quadTo(124,34,169,35); body.quadTo(204,35,226,58); body.lineTo(249,80); body.quadTo(311,83,325,99); body.lineTo(329,121); body.lineTo(29,121); body.close();
        // Vertical gradient from y 40 to 123; the shader is cleared afterwards, or later color
        // fills would still use it.
        paint.setShader(new LinearGradient(0,40,0,123,new int[]{0xFFBFCBD6,0xFF647282,0xFF344352},null,Shader.TileMode.CLAMP)); canvas.drawPath(body,paint); paint.setShader(null);
        Path window=new Path(); window.moveTo(96,76); window.lineTo(121,50); window.quadTo(148,41,172,45); window.lineTo(176,76); window.close(); paint.setColor(0xFF17212D); canvas.drawPath(window,paint);
        // Reuses the window color set on the previous line.
        Path rear=new Path(); rear.moveTo(181,46); rear.quadTo(205,47,216,59); rear.lineTo(235,77); rear.lineTo(185,76); rear.close(); canvas.drawPath(rear,paint);
        // Each wheel is three concentric circles (radii 24, 15, 7) at x 88 and 273, drawn after
        // the body so they cover its lower edge.
        paint.setColor(0xFF111720); canvas.drawCircle(88,121,24,paint); canvas.drawCircle(273,121,24,paint);
        paint.setColor(0xFF667383); canvas.drawCircle(88,121,15,paint); canvas.drawCircle(273,121,15,paint);
        paint.setColor(0xFFB6C4CF); canvas.drawCircle(88,121,7,paint); canvas.drawCircle(273,121,7,paint);
        paint.setColor(0xFF61E0C5); canvas.drawRoundRect(306,96,324,101,2,2,paint); paint.setColor(0xFFFF746E); canvas.drawRoundRect(37,88,50,93,2,2,paint); paint.setColor(0xFFADB9C5); canvas.drawRoundRect(193,84,211,87,2,2,paint);
        // Undoes the scale so later drawing on this canvas uses view coordinates.
        canvas.restore();
    }
}
