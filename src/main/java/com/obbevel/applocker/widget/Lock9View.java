/*
 * Turns touches into a pattern. onSizeChanged lays out the nine node centres. onTouchEvent gathers
 * the joined nodes in mJoined and reports them on lift. onDraw paints the trail and the nodes from
 * that list and the last finger position. The listener hears onStartDrawPattern at the first
 * joined node and onFinish with the digits. Layout must happen before touches, since every node
 * position stays 0 until onSizeChanged runs.
 */
package com.obbevel.applocker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern pad. Nodes are numbered 1 to 9, row by row. Each node the finger reaches joins the
 * pattern once; lifting the finger reports the joined nodes in order (for example "1235") and
 * clears the pad.
 */
public class Lock9View extends View {

    public interface CallBack {
        void onStartDrawPattern();

        void onFinish(String password);
    }

    private static final int NODE_COLOR = Color.parseColor("#B0BEC5");
    private static final int JOINED_COLOR = Color.parseColor("#FF9800");

    private final float[] mNodeX = new float[9];
    private final float[] mNodeY = new float[9];
    private float mNodeRadius;
    /**
     * Holds 0-based node indices in joining order; each reported digit is an index plus one.
     */
    private final List<Integer> mJoined = new ArrayList<>();
    private float mFingerX;
    private float mFingerY;
    private final Paint mNodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CallBack mCallBack;

    public Lock9View(Context context) {
        this(context, null);
    }

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setColor(JOINED_COLOR);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setCallBack(CallBack callBack) {
        mCallBack = callBack;
    }

    /**
     * The nodes sit at the centres of a 3x3 grid of square cells, centred in the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example: a 360 by 600 view gives cell 120, left 0 and top 120, so node 5 (index 4) sits
        // at (180, 300), with radius 20 and a 10 px line.
        float cell = Math.min(w, h) / 3f;
        float left = (w - cell * 3) / 2;
        float top = (h - cell * 3) / 2;
        for (int i = 0; i < 9; i++) {
            mNodeX[i] = left + cell * (i % 3 + 0.5f);
            mNodeY[i] = top + cell * (i / 3 + 0.5f);
        }
        mNodeRadius = cell / 6;
        mLinePaint.setStrokeWidth(cell / 12);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The finger position is kept for every event, so onDraw can run the trail's loose end to
        // it.
        mFingerX = event.getX();
        mFingerY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mJoined.clear();
                joinNodeUnderFinger();
                break;
            case MotionEvent.ACTION_MOVE:
                joinNodeUnderFinger();
                break;
            case MotionEvent.ACTION_UP:
                // A lift with no node joined reports nothing.
                if (!mJoined.isEmpty() && mCallBack != null) {
                    StringBuilder pattern = new StringBuilder();
                    for (int node : mJoined) {
                        pattern.append(node + 1);
                    }
                    mCallBack.onFinish(pattern.toString());
                }
                // Cleared after reporting, so the pad empties and onDraw draws no trail.
                mJoined.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                mJoined.clear();
                break;
        }
        invalidate();
        // Returning true keeps the gesture's following move and up events coming to this view.
        return true;
    }

    private void joinNodeUnderFinger() {
        for (int i = 0; i < 9; i++) {
            // A node is reached inside twice its drawn radius.
            if (!mJoined.contains(i)
                    && Math.hypot(mFingerX - mNodeX[i], mFingerY - mNodeY[i]) <= mNodeRadius * 2) {
                mJoined.add(i);
                if (mJoined.size() == 1 && mCallBack != null) {
                    mCallBack.onStartDrawPattern();
                }
                // Reach circles (radius cell/3) sit a cell apart and never overlap, so at most one
                // node can be under the finger; nodes crossed between two events are not joined.
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mJoined.isEmpty()) {
            Path path = new Path();
            // The first lineTo repeats the start point; the last one runs from the newest node to
            // the finger.
            path.moveTo(mNodeX[mJoined.get(0)], mNodeY[mJoined.get(0)]);
            for (int node : mJoined) {
                path.lineTo(mNodeX[node], mNodeY[node]);
            }
            path.lineTo(mFingerX, mFingerY);
            canvas.drawPath(path, mLinePaint);
        }
        for (int i = 0; i < 9; i++) {
            mNodePaint.setColor(mJoined.contains(i) ? JOINED_COLOR : NODE_COLOR);
            canvas.drawCircle(mNodeX[i], mNodeY[i], mNodeRadius, mNodePaint);
        }
    }
}
