/*
 * An ImageView that lets the user drag out a rectangle over the displayed image, drag it around,
 * and tap or long-press inside or outside it, reporting each gesture to optional listeners. Touch
 * points are mapped into bitmap coordinates through the inverse of an effective matrix. That
 * matrix is built from ImageView's private draw matrix (read by reflection), the padding and the
 * drawable's bounds. Both rectangles are stored in bitmap coordinates and mapped forward to view
 * coordinates in onDraw. A Handler posts a long-click runnable on each down, and an up, a cancel
 * or a drag past a dp threshold removes it. The view can also overlay a one-word-per-line text
 * message and a border.
 */
package nwk.baseStation.smartrek.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.lang.reflect.Field;

import nwk.baseStation.smartrek.NwkMisc;
import nwk.baseStation.smartrek.util.GraphicsMisc;

/*
 * View containing an image
 * deals with the creation and moving of a rectangle
 */
public class ImageViewCamV2 extends android.widget.ImageView {

    /**
     * Gates the Log.d calls made for up and move events.
     */
    private boolean DEBUG = true;
    private String TAG = "ImageViewCam";

    //fields
    private static final long CLICKMAXDURATION_MILLIS = 1000;
    /**
     * Converted to pixels in specialInit. A drag must exceed this on either axis, measured from
     * the down point in bitmap coordinates, before it counts as a move.
     */
    private static final int MOVEDISTTHRESHOLD_DP = 30;
    private static final boolean USE_TOAST_DEBUG = true;

    /**
     * Used for clicks and long clicks that did not start inside the hovered rectangle; only the
     * view is passed.
     */
    public interface OnEventOutsideListener {
        public void onEvent(View v);
    }

    /**
     * rectHover is a copy of the hovered rectangle in bitmap coordinates, and bitmapDim is the
     * drawable's intrinsic size as a rect at the origin.
     */
    public interface OnEventInsideListener {
        public void onEvent(View v, Rect rectHover, Rect bitmapDim);
    }

    public interface OnEventUpListener {
        public void onEvent(View v);
    }

    public interface OnEventDownListener {
        public void onEvent(View v);
    }

    /**
     * Every callback stays null until its setter is called, and each null one is skipped.
     */
    protected OnEventOutsideListener mOnClickOutside = null;
    protected OnEventInsideListener mOnClickInside = null;
    protected OnEventOutsideListener mOnLongClickOutside = null;
    protected OnEventInsideListener mOnLongClickInside = null;
    protected OnEventUpListener mOnEventUpListener = null;
    protected OnEventDownListener mOnEventDownListener = null;

    /**
     * Built when the view is constructed and used only to delay, cancel and drop the long-click
     * runnable.
     */
    public Handler mHandler;
    {
        mHandler = new Handler();
    }

    /**
     * Second, blue rectangle in bitmap coordinates, copied from the hovered one on a short click
     * inside it. It is hidden again on the next down.
     */
    Rect mHovRectBitmap = new Rect();
    boolean mHovRectBitmapExists = false;

    Paint mHovBitmapPaint = new Paint();
    Paint mHoveredPaint = new Paint();
    boolean mHoveredRectExists = false;
    /**
     * The red rectangle the user drags out; it is drawn only while mHoveredRectExists is true.
     */
    Rect mHoveredRect = new Rect(); // bitmap coordinates
    Paint mBorderPaint = new Paint();

    int mMoveDistThreshold_pixels;
    long mLastDownMillis = SystemClock.uptimeMillis();

    /**
     * True from a down until an up, cancel, fired long click or clearHoveredRect. Both click
     * handlers do nothing without it, so once a long click has fired the following up reports no
     * short click.
     */
    boolean mDownClickFlag = false;
    Point mDownClickLocation = new Point();
    /**
     * Last point seen while moving, so dragging the rectangle applies the change since the
     * previous event rather than since the down.
     */
    Point mPreviousMoveLocation = new Point();
    Point mMoveLocation = new Point();
    /**
     * Once set, the gesture is a drag and neither click handler reports anything.
     */
    boolean mIsMoving = false;
    /**
     * True when the down landed inside an existing rectangle, so the drag translates it instead of
     * reshaping it from the down point.
     */
    boolean mIsMovingHoveredRect = false;
    boolean mClickedInHoveredRect = false;

    // constructors
    public ImageViewCamV2(Context context) {
        super(context);
        // Assigned before specialInit, which uses it for the dp conversion.
        mContext = context;

        specialInit();
    }

    public ImageViewCamV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        specialInit();
    }

    public ImageViewCamV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        specialInit();
    }

    /**
     * Returns null without a drawable. The result comes from intrinsic sizes, not the displayed
     * size.
     */
    public Rect getBitmapDim() {
        Rect ret = null;
        Drawable dwg = getDrawable();
        if (dwg != null) {
            final int bmpWidth = dwg.getIntrinsicWidth();
            final int bmpHeight = dwg.getIntrinsicHeight();
            ret = new Rect(0, 0, bmpWidth, bmpHeight);
        }
        return ret;
    }

    public void setOnClickOutsideListener(OnEventOutsideListener listener) {
        mOnClickOutside = listener;
    }

    public void setOnClickInsideListener(OnEventInsideListener listener) {
        mOnClickInside = listener;
    }

    public void setOnLongClickOutsideListener(OnEventOutsideListener listener) {
        mOnLongClickOutside = listener;
    }

    public void setOnLongClickInsideListener(OnEventInsideListener listener) {
        mOnLongClickInside = listener;
    }

    public void setOnEventUpListener(OnEventUpListener listener) {
        mOnEventUpListener = listener;
    }

    public void setOnEventDownListener(OnEventDownListener listener) {
        mOnEventDownListener = listener;
    }

    // hides hoveredRect
    public void clearHoveredRect() {
        // Hides only the red rectangle and resets the gesture flags, so a press in progress
        // reports no click; the blue rectangle is left as it is.
        mHoveredRectExists = false;

        mDownClickFlag = false;
        mIsMoving = false;
        mIsMovingHoveredRect = false;
        mClickedInHoveredRect = false;
    }

    /**
     * Hides the blue rectangle without touching gesture state.
     */
    public void clearAltHoveredRect() {
        mHovRectBitmapExists = false;
    }

    /**
     * Edges are inclusive and coord must already be in bitmap coordinates; the result is false
     * whenever no rectangle exists.
     */
    public boolean isInHoveredRect(Point coord) {
        return (mHoveredRectExists &&
                coord.x >= mHoveredRect.left && coord.x <= mHoveredRect.right &&
                coord.y >= mHoveredRect.top && coord.y <= mHoveredRect.bottom);
    }

    /**
     * Shifts all four edges with no clamping, so the rectangle can leave the image. For example,
     * (10,10,50,40) moved by dX=5, dY=-3 becomes (15,7,55,37).
     */
    private void moveHoveredRect(int dX, int dY) {
        if (mHoveredRectExists) {
            mHoveredRect.left += dX;
            mHoveredRect.right += dX;
            mHoveredRect.top += dY;
            mHoveredRect.bottom += dY;
        }
    }

    /**
     * Normalises two corners so left<=right and top<=bottom whatever the drag direction. For
     * example, (80,20) and (30,60) give left 30, right 80, top 20, bottom 60.
     */
    private void setHoveredRect(Point coord1, Point coord2) {
        int minX, maxX, minY, maxY;

        if (coord1.x < coord2.x) {
            minX = coord1.x;
            maxX = coord2.x;
        } else {
            minX = coord2.x;
            maxX = coord1.x;
        }

        if (coord1.y < coord2.y) {
            minY = coord1.y;
            maxY = coord2.y;
        } else {
            minY = coord2.y;
            maxY = coord1.y;
        }

        mHoveredRect.left = minX;
        mHoveredRect.right = maxX;
        mHoveredRect.top = minY;
        mHoveredRect.bottom = maxY;
    }

    /**
     * With a null mvCoord the rectangle has zero width and height at srcCoord.
     */
    private void initNewHoveredRect(Point srcCoord, Point mvCoord) {
        mHoveredRectExists = true;

        if (mvCoord == null) { // rectangle with no length/width
            setHoveredRect(srcCoord, srcCoord);
        } else {
            setHoveredRect(srcCoord, mvCoord);
        }
    }

    // reads ImageView's private draw matrix through reflection
    private Matrix fetchDrawingMatrix() {
        // Returns null if the field lookup or read throws, or if the field holds null; callers
        // then fall back to an identity matrix.
        Matrix ret = null;
        boolean success = true;
        Field privateDrawingMatrix = null;
        try {
            privateDrawingMatrix = ImageView.class.getDeclaredField("mDrawMatrix");
        } catch (Exception e) {
            success = false;
        }
        if (success) {
            privateDrawingMatrix.setAccessible(true);
            try {
                ret = (Matrix) privateDrawingMatrix.get(this);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private Matrix getEffDrawingMatrix_part1() {
        Matrix ret;
        if ((getDrawable() != null)) {
            int bmpWidth = getDrawable().getIntrinsicWidth();
            int bmpHeight = getDrawable().getIntrinsicHeight();

            if ((bmpWidth > 0) && (bmpHeight > 0)) {
                Matrix tmpMatrix = fetchDrawingMatrix();
                Matrix ligMat = null;
                if (tmpMatrix != null) {
                    // Copying means the padding translation below does not alter the matrix
                    // ImageView draws with.
                    ligMat = new Matrix(fetchDrawingMatrix());
                }

                if (ligMat == null) {
                    ligMat = new Matrix();
                }
                // preTranslate applies the padding offset to a point before the draw matrix maps
                // it.
                ligMat.preTranslate(getPaddingLeft(), getPaddingTop());

                ret = ligMat;
            } else {
                // With no usable intrinsic size the identity is returned, so conversions pass
                // coordinates through unchanged.
                ret = new Matrix();
            }
        } else {
            ret = new Matrix();
        }
        return ret;
    }

    /**
     * The part-1 matrix is followed by a translation to the drawable bounds' top-left and then a
     * scale of bounds size over intrinsic size. For example, intrinsic width 400 and bounds width
     * 800 give sx = 2.0.
     */
    private Matrix getEffDrawingMatrix() {
        Matrix matReflect = getEffDrawingMatrix_part1();
        if (getDrawable() != null) {
            final int bmpWidth = getDrawable().getIntrinsicWidth();
            final int bmpHeight = getDrawable().getIntrinsicHeight();

            if ((bmpWidth > 0) && (bmpHeight > 0)) {
                Rect bounds = new Rect();
                getDrawable().copyBounds(bounds);

                matReflect.postTranslate(bounds.left, bounds.top);
                float sx = (float) bounds.width() / bmpWidth;
                float sy = (float) bounds.height() / bmpHeight;
                matReflect.postScale(sx, sy);
            }
        }
        return matReflect;
    }

    /**
     * Casting truncates toward zero, so 12.9 becomes 12 and -0.5 becomes 0.
     */
    public Rect convertToBitmapCoordinates(Rect rectView) {
        RectF tmp = new RectF(rectView);
        tmp = convertToBitmapCoordinates(tmp);
        Rect ret = new Rect();
        ret.top = (int) tmp.top;
        ret.bottom = (int) tmp.bottom;
        ret.left = (int) tmp.left;
        ret.right = (int) tmp.right;
        return ret;
    }

    public Rect convertToViewCoordinates(Rect rectBmp) {
        RectF tmp = new RectF(rectBmp);
        tmp = convertToViewCoordinates(tmp);
        Rect ret = new Rect();
        ret.top = (int) tmp.top;
        ret.bottom = (int) tmp.bottom;
        ret.left = (int) tmp.left;
        ret.right = (int) tmp.right;
        return ret;
    }

    public RectF convertToBitmapCoordinates(RectF rectView) {
        Matrix effMat = new Matrix();
        if (effMat.isIdentity()) {
        }

        RectF ret;
        // If the effective matrix cannot be inverted, for example with a zero scale, the rectangle
        // is returned unmapped.
        if (getEffDrawingMatrix().invert(effMat)) {
            ret = new RectF(rectView);
            effMat.mapRect(ret);
        } else {
            ret = new RectF(rectView);
        }

        return ret;
    }

    /**
     * mapRect yields the bounding box of the mapped corners, which equals the mapped rectangle
     * when the matrix has only scale and translation.
     */
    public RectF convertToViewCoordinates(RectF rectBmp) {
        Matrix effMat = getEffDrawingMatrix();
        if (effMat.isIdentity()) {
        }

        RectF ret = new RectF(rectBmp);
        effMat.mapRect(ret);
        return ret;
    }

    /**
     * Works through the float version and then truncates each coordinate.
     */
    public Point convertToBitmapCoordinates(Point coordsView) {
        PointF ret = new PointF();
        ret = convertToBitmapCoordinates(new PointF(coordsView.x, coordsView.y));
        return new Point((int) ret.x, (int) ret.y);
    }

    public Point convertToViewCoordinates(Point coordsBmp) {
        PointF ret = new PointF();
        ret = convertToViewCoordinates(new PointF(coordsBmp.x, coordsBmp.y));
        return new Point((int) ret.x, (int) ret.y);
    }

    /**
     * Inverts the same effective matrix the drawing uses, so a point mapped here and back with
     * convertToViewCoordinates returns to where it started, up to float rounding. A non-invertible
     * matrix passes the point through.
     */
    public PointF convertToBitmapCoordinates(PointF coordsView) {
        PointF ret;
        Matrix effMat = new Matrix();
        if (getEffDrawingMatrix().invert(effMat)) {
            float[] tmpFloatArray = new float[2];
            tmpFloatArray[0] = coordsView.x;
            tmpFloatArray[1] = coordsView.y;

            effMat.mapPoints(tmpFloatArray);

            ret = new PointF(tmpFloatArray[0], tmpFloatArray[1]);
        } else {
            ret = new PointF(coordsView.x, coordsView.y);
        }

        return ret;
    }

    /**
     * Applies the effective matrix forward, from bitmap coordinates to view coordinates.
     */
    public PointF convertToViewCoordinates(PointF coordsBmp) {
        PointF ret;
        Matrix effMat = getEffDrawingMatrix();
        float[] tmpFloatArray = new float[2];
        tmpFloatArray[0] = coordsBmp.x;
        tmpFloatArray[1] = coordsBmp.y;

        effMat.mapPoints(tmpFloatArray);

        ret = new PointF(tmpFloatArray[0], tmpFloatArray[1]);

        return ret;
    }

    final Context mContext;

    /**
     * Runs when the delayed runnable fires while the finger is still down and has not passed the
     * move threshold. Clearing mDownClickFlag makes the later up report nothing.
     */
    public void onMotionEventUp_LongClick() {
        if (mDownClickFlag) {
            if (!mIsMoving) {
                if (mClickedInHoveredRect) {
                    Toast.makeText(mContext, "long hovered click", Toast.LENGTH_SHORT).show();
                    if (mOnLongClickInside != null) {
                        // Without a drawable getBitmapDim is null and the inside listener is
                        // skipped.
                        final Rect bitmapDim = getBitmapDim();
                        if (mHoveredRect != null && bitmapDim != null) {
                            mOnLongClickInside.onEvent(this,
                                    new Rect(mHoveredRect), bitmapDim);
                        }
                    }
                } else {
                    Toast.makeText(mContext, "long click", Toast.LENGTH_SHORT).show();
                    if (mOnLongClickOutside != null) {
                        mOnLongClickOutside.onEvent(this);
                    }
                }
            }
            mDownClickFlag = false;
        }
    }

    /**
     * Called on every up. It reports a click only if the down is still pending and no drag began.
     */
    public void onMotionEventUp_ShortClick() {
        if (mDownClickFlag) {
            if (!mIsMoving) {                                       //user has not moved the hover rectangle
                if (mClickedInHoveredRect) {                        //he has clicked in the hover rectangle
                    Toast.makeText(mContext, "short hovered click", Toast.LENGTH_SHORT).show();
                    // The blue copy stays visible unless an inside listener runs, after which both
                    // rectangles are hidden.
                    mHovRectBitmap.set(mHoveredRect);
                    mHovRectBitmapExists = true;                    //a second rectangle will be drawn
                    if (mOnClickInside != null) {
                        final Rect bitmapDim = getBitmapDim();
                        if (mHoveredRect != null && bitmapDim != null) {
                            mOnClickInside.onEvent(this,
                                    new Rect(mHoveredRect), bitmapDim);
                            mHoveredRectExists = false;
                            mHovRectBitmapExists = false;
                        }
                    }
                } else {
                    Toast.makeText(mContext, "short click", Toast.LENGTH_SHORT).show();
                    if (mOnClickOutside != null) {
                        mOnClickOutside.onEvent(this);
                    }
                }
            }
            mDownClickFlag = false;
        }
    }

    public void specialInit() {

        // FIT_CENTER scaling determines the draw matrix that the coordinate conversions read back.
        this.setAdjustViewBounds(true);
        this.setScaleType(ScaleType.FIT_CENTER);

        // Requires mContext, which every constructor sets before calling this method.
        mMoveDistThreshold_pixels = (int) NwkMisc.convertDpToPixel(MOVEDISTTHRESHOLD_DP, mContext);

        mHoveredPaint.setColor(Color.RED);
        mHoveredPaint.setStyle(Paint.Style.STROKE);
        mHoveredPaint.setStrokeWidth(2.0f);

        mHovBitmapPaint.setColor(Color.BLUE);
        mHovBitmapPaint.setStyle(Paint.Style.STROKE);
        mHovBitmapPaint.setStrokeWidth(2.0f);

        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(3.0f);
        isBorderVisible = false;

        // Black bold-italic paint used for the message overlay; onDraw resets its text size.
        mHoveredTextPaint.setColor(Color.BLACK);
        mHoveredTextPaint.setTextSize(30);

        Typeface bold = Typeface.create(mHoveredTextPaint.getTypeface(), Typeface.BOLD_ITALIC);
        mHoveredTextPaint.setTypeface(bold);

        // A view holds one OnTouchListener, so a later setOnTouchListener call would replace this
        // one and disable the rectangle gestures.
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;

                //eventBmpCoords: view to bitmap coordinates
                PointF eventBmpCoords = convertToBitmapCoordinates(new PointF(event.getX(), event.getY()));

                // All gesture bookkeeping below uses bitmap coordinates, truncated to int where
                // stored in Points.
                float tmpX = eventBmpCoords.x;
                float tmpY = eventBmpCoords.y;

                // Only down, up, cancel and move are handled. Any other action returns false and
                // does not redraw.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (mOnEventDownListener != null) {
                            mOnEventDownListener.onEvent(ImageViewCamV2.this);
                        }
                        // A new press hides the blue rectangle and starts a fresh click candidate.
                        mHovRectBitmapExists = false;
                        mLastDownMillis = SystemClock.uptimeMillis();
                        mDownClickFlag = true;
                        mIsMoving = false;
                        mDownClickLocation.x = (int) tmpX;
                        mDownClickLocation.y = (int) tmpY;
                        mPreviousMoveLocation.x = mDownClickLocation.x;
                        mPreviousMoveLocation.y = mDownClickLocation.y;
                        // A down inside the rectangle arms moving it. A down outside discards it,
                        // so the next drag draws a new one.
                        mClickedInHoveredRect = isInHoveredRect(mDownClickLocation);
                        if (!mHoveredRectExists) {
                            mIsMovingHoveredRect = false;
                        } else {
                            if (mClickedInHoveredRect) {
                                mIsMovingHoveredRect = true;
                            } else {
                                mHoveredRectExists = false;
                                mIsMovingHoveredRect = false;
                            }
                        }

                        // Removing first keeps at most one long click pending.
                        mHandler.removeCallbacks(mLongClickRunnable);
                        mHandler.postDelayed(mLongClickRunnable, CLICKMAXDURATION_MILLIS);
                        ret = true;
                    }
                    break;

                    // A pending long click is removed before the short-click handling, so only one
                    // of the two can report.
                    case MotionEvent.ACTION_UP: {
                        if (DEBUG) Log.d(TAG, "Up");
                        if (mOnEventUpListener != null) {
                            mOnEventUpListener.onEvent(ImageViewCamV2.this);
                        }

                        {
                            //allowed to remove the handler callback: short click
                            mHandler.removeCallbacks(mLongClickRunnable);
                            onMotionEventUp_ShortClick();
                            ret = true;
                        }
                    }
                    break;

                    // Cancelling reports no click and leaves any rectangle as it is.
                    case MotionEvent.ACTION_CANCEL: {
                        mHandler.removeCallbacks(mLongClickRunnable);
                        mDownClickFlag = false;
                        ret = true;
                    }
                    break;

                    case MotionEvent.ACTION_MOVE: {
                        if (DEBUG) Log.d(TAG, "Move");
                        if (mDownClickFlag) {
                            if (!mIsMoving) {
                                // Example: with a threshold of 30 px and a down at (100,100), a
                                // move to (125,131) has |dy| = 31, so moving starts.
                                if ((Math.abs(tmpX - mDownClickLocation.x) > mMoveDistThreshold_pixels)
                                        ||
                                        (Math.abs(tmpY - mDownClickLocation.y) > mMoveDistThreshold_pixels)

                                        ) {
                                    mIsMoving = true;
                                    mHandler.removeCallbacks(mLongClickRunnable);                 //moving cancels the long click
                                }
                            }

                            if (mIsMoving) {
                                mMoveLocation.x = (int) tmpX;
                                mMoveLocation.y = (int) tmpY;
                                if (mHoveredRectExists) {
                                    if (mIsMovingHoveredRect) {
                                        // On the first moving event the previous point is still
                                        // the down point, so the rectangle catches up by the full
                                        // distance dragged so far.
                                        moveHoveredRect(mMoveLocation.x - mPreviousMoveLocation.x,
                                                mMoveLocation.y - mPreviousMoveLocation.y);
                                    } else {
                                        // Reached after initNewHoveredRect created the rectangle
                                        // in this same drag, so later moves reshape it from the
                                        // down point instead of translating it.
                                        setHoveredRect(mDownClickLocation, mMoveLocation);
                                    }
                                } else { // mHoveredRectExists == false
                                    initNewHoveredRect(mDownClickLocation, mMoveLocation);
                                }
                                mPreviousMoveLocation.x = mMoveLocation.x;
                                mPreviousMoveLocation.y = mMoveLocation.y;
                            }
                        }
                        // Move events return true even without a pending down, so each still
                        // triggers a redraw.
                        ret = true;
                    }
                    break;
                }

                if (ret) {
                    // The rectangles live only in fields, so a redraw is needed for changes to
                    // appear.
                    invalidate();   //required for move operation to show up
                }
                return ret;
            }
        });
    }

    /**
     * Posted on each down with a delay of CLICKMAXDURATION_MILLIS.
     */
    Runnable mLongClickRunnable = new Runnable() {
        @Override
        public void run() {
            onMotionEventUp_LongClick();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        // Be sure call to super is done
        super.onDraw(canvas);

        // Drawn after the image in this order: a translucent grey veil with the message, the
        // border, the red rectangle, then the blue one.
        if (isDisplayingText && mMessageText != null && mMessageText.length() > 0) {
            Rect tmpRectText = new Rect(0, 0, getWidth(), getHeight());

            Paint backgroundText = new Paint();
            backgroundText.setARGB(128, 160, 160, 160);
            canvas.drawRect(tmpRectText, backgroundText);

            // Splits on single spaces and draws one word per line, each centred horizontally.
            String lTabWord[] = mMessageText.split(" ");
            int lNbWord = lTabWord.length;
            // Each line is 20 dp tall, and the same value is used as the text size.
            int lHeight = (int) GraphicsMisc.convertDpToPx(getContext(), 20);
            mHoveredTextPaint.setTextSize(lHeight);

            // On calcule l'offset en Y de la première ligne
            int lOffset = (int) (((1.5 - lNbWord) * lHeight) / 2);

            for (String lWord : lTabWord) {
                final float width = mHoveredTextPaint.measureText(lWord);
                canvas.drawText(lWord, getWidth() / 2 - width / 2, getHeight() / 2 + lOffset, mHoveredTextPaint);

                lOffset += lHeight;
            }

        }

        if (isBorderVisible) {
            Rect tmpBorder = new Rect(0, 0, getWidth(), getHeight());
            canvas.drawRect(tmpBorder, mBorderPaint);
        }

        if (mHoveredRectExists) {
            // Mapped each frame from bitmap coordinates, so the rectangle follows any change in
            // scaling.
            RectF tmpRectF = convertToViewCoordinates(new RectF(mHoveredRect));
            canvas.drawRect(tmpRectF, mHoveredPaint);
        }

        if (mHovRectBitmapExists) {
            RectF tmpRectF = convertToViewCoordinates(new RectF(mHovRectBitmap));
            canvas.drawRect(tmpRectF, mHovBitmapPaint);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A new bitmap hides any message overlay.
        super.setImageBitmap(bm);
        isDisplayingText = false;
    }

    String mMessageText = "";
    Paint mHoveredTextPaint = new Paint();
    /**
     * Starts true, but with an empty message nothing is drawn until setCustomMessage supplies
     * text.
     */
    boolean isDisplayingText = true;

    /**
     * Display in the image view a text
     *
     * @param pMsg
     */
    public void setCustomMessage(String pMsg) {

        // A null or empty message draws nothing even though the flag is set.
        isDisplayingText = true;
        mMessageText = pMsg;
        invalidate();
    }

    boolean isBorderVisible;

    /**
     * Does not invalidate, so the border change shows on the next redraw. A null Boolean throws
     * NullPointerException when unboxed.
     */
    public void isBorderVisible(Boolean pIsVisible, int pColor) {
        isBorderVisible = pIsVisible;
        mBorderPaint.setColor(pColor);
    }

    public void onDestroy() {
        // Drops every pending callback, including a posted long click, so it cannot fire later.
        mHandler.removeCallbacksAndMessages(null);
    }
}
