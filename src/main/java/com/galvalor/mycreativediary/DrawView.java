/*
 * A freehand drawing view: touch moves build a smoothed path drawn over the image, and finished
 * strokes are painted into the bitmap bmDraw, which is created on the first size change. mLastPath
 * holds the latest stroke and joins mAllPath only when the next stroke starts, so undo() can drop
 * just that stroke, while render() paints it into the bitmap. The public flags let the host block
 * input and check whether anything was drawn or changed.
 */
package com.galvalor.mycreativediary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class DrawView extends ImageView {
    /**
     * Minimum pixel movement on either axis before a move event adds a segment.
     */
    private static final float TOLERANCE = 5;
    private Canvas canvas;
    public Bitmap bmDraw;
    private Path mAllPath;
    private Path mLastPath;
    private Paint mPen;
    private float mX, mY;
    public boolean bChanged;
    public View pUndo;
    public boolean bBlocked;
    public boolean bIsEmpty;
    Context context;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        mAllPath = new Path();
        mLastPath = new Path();
        mPen = new Paint();
        mPen.setAntiAlias(true);
        mPen.setColor(VariableStorage.txColor);
        mPen.setStyle(Paint.Style.STROKE);
        mPen.setStrokeJoin(Paint.Join.ROUND);
        mPen.setStrokeWidth(4);
        bChanged = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);           
        // The bitmap is made only once, so later size changes keep the first bitmap and its size
        // and only wrap it in a new canvas.
        if (bmDraw == null) {
            bmDraw = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bmDraw.eraseColor(VariableStorage.bgColor);
            bIsEmpty = true;
        }
        canvas = new Canvas(bmDraw);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draws both paths on the screen canvas only; the bitmap receives strokes through the
        // field canvas.
        canvas.drawPath(mAllPath, mPen);
        canvas.drawPath(mLastPath, mPen);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While blocked, touches are still consumed by returning true, but nothing is drawn.
        if (!bBlocked) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) { 
                case MotionEvent.ACTION_DOWN: 
                    // Commits the previous stroke into mAllPath and the bitmap before starting a
                    // new one, after which undo() can no longer remove it.
                    mAllPath.addPath(mLastPath);
                    canvas.drawPath(mAllPath, mPen);
                    mLastPath.reset();
                    mLastPath.moveTo(x, y);
                    mX = x;
                    mY = y;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE: 
                    float dx = Math.abs(x - mX);
                    float dy = Math.abs(y - mY);
                    if (dx >= TOLERANCE || dy >= TOLERANCE) {
                        // Adds a quadratic curve whose control point is the last point and whose
                        // end is the midpoint to the new point; from (0,0) to (10,0) the curve
                        // ends at (5,0), which smooths the line.
                        mLastPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                        mX = x;
                        mY = y;
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // Ends the stroke at the last recorded point.
                    mLastPath.lineTo(mX, mY);
                    bChanged = true;
                    bIsEmpty = false;
                    if (pUndo != null) pUndo.setVisibility(View.VISIBLE);
                    // Paints only committed strokes; the new stroke reaches the bitmap at the next
                    // touch down or through render().
                    canvas.drawPath(mAllPath, mPen);
                    invalidate();
                    break;
            }
        }
        return true;
    }

    public void undo() {
        // pUndo is used here without a null check, so it must be set before undo() is called.
        pUndo.setVisibility(View.INVISIBLE);
        mLastPath.reset();
        invalidate();
    }

    public void render() {
        // Paints the pending stroke into the bitmap; canvas exists only after onSizeChanged has
        // run.
        canvas.drawPath(mLastPath, mPen);
    }
}
