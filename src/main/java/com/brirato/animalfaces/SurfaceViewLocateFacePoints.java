/*
 * Lets the user position eye, mouth, chin and optional head markers by dragging them over a
 * picture. Once both an image path from setImagePath and a surface size from surfaceChanged are
 * known, LoadFacePointsTask decodes the image off the UI thread; its onPostExecute turns the
 * normalized FacePoints into view positions inside imageRect, the aspect-preserving area the
 * bitmap is drawn into. onTouch picks the marker nearest the press and moves it by each drag
 * delta, clamped to the picture. onDraw paints the markers, their labels and a magnified view
 * around the marker being dragged. getFacePoints maps the view positions back into the shared
 * FacePoints, and a static progress dialog appears only if loading runs past 500 ms.
 */
package com.brirato.animalfaces;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.brirato.vyslib.AppUtils;
import com.brirato.vyslib.ImageDecoder;
import com.brirato.vyslib.ImageHolder;

/**
 * Surface callbacks, touches, drawing and onPostExecute run on the UI thread, while doInBackground
 * reads only the task's own fields.
 */
public class SurfaceViewLocateFacePoints extends SurfaceView implements View.OnTouchListener, SurfaceHolder.Callback{
    /**
     * Obtained in init; onDraw paints only while this holder's surface is valid.
     */
    SurfaceHolder holder;
    Context context;
    private String imagePath;
    /**
     * Both stay 0 until the first surfaceChanged, and both must be positive before a load can
     * start or imageRect can be computed.
     */
    private int viewWidth, viewHeight;
    /**
     * After ACTION_DOWN at most one of these is true: the marker nearest the touch. ACTION_UP
     * clears them all, and onDraw shows the zoom only while one is set.
     */
    private boolean touchedLeftEye = false, touchedRightEye = false, touchedMouth = false, touchedChin = false, touchedHead = false;
    /**
     * Position of the previous touch event, so each drag step applies only the movement since that
     * event.
     */
    private float lastTouchX, lastTouchY;
    /**
     * Smallest marker distance found so far during the current ACTION_DOWN hit test.
     */
    private double minTouchDistance;
    /**
     * Marker positions in view pixels, null until onPostExecute derives them. These are the live,
     * dragged values; facePoints is updated from them only when getFacePoints is called.
     */
    PointF  leftEye,
            rightEye,
            mouth,
            chin,
            head;
    /**
     * When false, the head marker is neither hit-tested nor drawn.
     */
    private boolean includeHead = false;
    /**
     * Points in 0 to 1 image coordinates, as consumed by FacePoints.scale in onPostExecute and
     * produced by normalizePoint.
     */
    FacePoints facePoints;
    Bitmap bitmap;
    /**
     * Cached display rectangle, computed lazily while null and replaced in onPostExecute; later
     * size changes do not recompute it.
     */
    Rect imageRect;
    /**
     * The load currently in flight, or null; startLoadIfReady starts no second task while this one
     * is RUNNING.
     */
    LoadFacePointsTask loadTask = null;
    /**
     * All paints are created together on the first draw that has a bitmap, then reused.
     */
    private Paint outlinePaint = null;
    private Paint pointFillPaint = null;
    private Paint shadowPaint = null;
    private Paint pointOutlinePaint = null;
    private Paint accentPaint = null;
    /**
     * Static, so a single dialog reference is shared by every instance; the task timer shows it
     * and dismissProgressDialog closes it.
     */
    static ProgressDialog progressDialog=null;
    private Paint labelPaint = null;
    /**
     * Reused by the zoom drawing so each frame does not allocate new rectangles.
     */
    private Rect srcRect = new Rect();
    private RectF dstRectF = new RectF();

    /**
     * All three constructors go through init, so the view starts in the same state however it is
     * created.
     */
    public SurfaceViewLocateFacePoints(Context context) {
        super(context);
        init(context);
    }
    public SurfaceViewLocateFacePoints(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public SurfaceViewLocateFacePoints(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    private void init(Context context){
        this.context = context;
        imageRect = null;
        facePoints = null;
        bitmap = null;
        this.imagePath = null;
        this.includeHead = false;
        this.loadTask = null;
        // Initialize the UI
        holder = getHolder();
        // Registering this callback is what delivers surfaceChanged, which supplies the size
        // needed to start loading.
        holder.addCallback(this);
        setOnTouchListener(this);
        setFocusable(true);
    }
    /**
     * Loads only when the path and view size are both known and the bitmap or the points are still
     * missing. It is called from setImagePath and from surfaceChanged, so whichever arrives last
     * starts the load. Once bitmap and facePoints are both set, nothing reloads until
     * recycleBitmap clears the bitmap.
     */
    private void startLoadIfReady(){
        if ((bitmap == null || facePoints == null)
                && viewWidth > 0
                && viewHeight > 0
                && imagePath != null){
            boolean startNewTask = true;
            if (loadTask != null){
                // A RUNNING task blocks a new one; a finished task's slot can be refilled, since
                // an AsyncTask can run only once.
                if (loadTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                    startNewTask = false;
                }
            }
            if (startNewTask){
                // The task captures the current size, so the image is decoded to fit the surface
                // as it is now.
                loadTask = new LoadFacePointsTask(imagePath, viewWidth, viewHeight, includeHead, context);
                loadTask.execute();
            }
        }
    }
    public final void setImagePath(String imagePath, boolean includeHead){
        this.imagePath = imagePath;
        // includeHead is stored before loading starts, so the task passes it to the FacePoints it
        // builds.
        this.includeHead = includeHead;
        this.startLoadIfReady();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder,
                               int format,
                               int width,
                               int height) {
        // Each call updates the size a later load will use; an imageRect that has already been
        // computed is kept.
        viewWidth = width;
        viewHeight = height;
        this.startLoadIfReady();
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // SurfaceView normally skips its own onDraw; clearing willNotDraw is what lets invalidate
        // reach onDraw and paint the markers.
        setWillNotDraw(false);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only a running task is cancelled, but the field is cleared either way. A cancelled
        // AsyncTask never reaches onPostExecute, so the bitmap and points stay unset. Its timer is
        // stopped and the dialog dismissed, so none outlives the surface.
        if (loadTask != null){
            if (loadTask.getStatus().equals(AsyncTask.Status.RUNNING)){
                loadTask.cancel(true);
            }
            loadTask.timer.cancel();
        }
        loadTask = null;
        dismissProgressDialog();
    }
    /**
     * Frees the pixels and nulls the field, so onTouch and onDraw ignore the view and
     * startLoadIfReady may decode again.
     */
    public final void recycleBitmap(){
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
    /**
     * Converts each marker from view pixels back to 0 to 1 coordinates and writes it into the
     * shared facePoints, which is also the object returned. A field keeps its old value when
     * normalizePoint returns null, which happens while imageRect is unset. head is written to top
     * even when includeHead is false.
     */
    public final FacePoints getFacePoints(){
        PointF pt;
        if ((pt = normalizePoint(this.leftEye)) != null)
            this.facePoints.eyeLeft = pt;
        if ((pt = normalizePoint(this.rightEye)) != null)
            this.facePoints.eyeRight = pt;
        if ((pt = normalizePoint(this.mouth)) != null)
            this.facePoints.mouth = pt;
        if ((pt = normalizePoint(this.chin)) != null)
            this.facePoints.chin = pt;
        if ((pt = normalizePoint(this.head)) != null)
            this.facePoints.top = pt;
        return this.facePoints;
    }
    /**
     * Drawn markers come from leftEye and the other PointF fields, which only onPostExecute
     * derives from facePoints. Points set here therefore appear only if stored before the load
     * task finishes.
     */
    public final void setFacePoints(FacePoints facePoints){
        this.facePoints = facePoints;
        invalidate();
    }
    /**
     * Fits the bitmap inside the view at its own aspect ratio and centres it on the other axis.
     * Example: a 400x200 bitmap in a 1000x1000 view is relatively wider, so w = 1000, h = 500 and
     * shiftY = 250, giving Rect(0, 250, 1000, 750). Returns null when there is no bitmap or no
     * size.
     */
    final Rect computeImageRect(){
        Rect ret = null;
        if (bitmap != null && viewWidth > 0 && viewHeight > 0) {
            int w, h, shiftX, shiftY;
            w = bitmap.getWidth();
            h = bitmap.getHeight();
            // The width-to-height ratios decide which axis limits the scale: a bitmap relatively
            // taller than the view fills the height, otherwise it fills the width.
            if (((double) w / h) < ((double) viewWidth / viewHeight)) {
                h = viewHeight;
                w = (int) (w * ((double) h / bitmap.getHeight()));
                shiftX = (int) ((viewWidth - w) / 2.0);
                shiftY = 0;
            } else {
                w = viewWidth;
                h = (int) (h * ((double) w / bitmap.getWidth()));
                shiftY = (int) ((viewHeight - h) / 2.0);
                shiftX = 0;
            }
            ret = new Rect(shiftX, shiftY, shiftX + w, shiftY + h);
        }
        return ret;
    }
    /**
     * Inverse of the placement done in onPostExecute. Example: with imageRect Rect(0, 250, 1000,
     * 750), the view point (500, 500) becomes (0.5, 0.5).
     */
    private PointF normalizePoint(PointF pt){
        PointF ret = null;
        if (this.imageRect != null) {
            float x, y;
            x = (pt.x - imageRect.left) / imageRect.width();
            y = (pt.y - imageRect.top) / imageRect.height();
            ret = new PointF(x, y);
        }
        return ret;
    }
    private void resetTouchState(){
        touchedLeftEye = false;
        touchedRightEye = false;
        touchedMouth = false;
        touchedChin = false;
        touchedHead = false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns true, consuming the gesture, only when a bitmap and its imageRect exist.
        boolean ret = false;
        try {
            // Brief pause before handling the touch
            Thread.sleep(10);
        } catch (InterruptedException ie) {
        }
        if (bitmap != null) {
            
            if (imageRect == null)
                imageRect = computeImageRect();

            if (imageRect != null){
            
                // Detect touches on points and move them if dragged
                final float touchX = event.getX();
                final float touchY = event.getY();
                // grabSize is the half-width of the square hit area around each marker; edgeMargin
                // keeps dragged markers inset from the picture's border.
                final int grabSize = (int)AppUtils.dpToPixels(25,
                        getResources());
                final int edgeMargin = (int)AppUtils.dpToPixels(5,
                        getResources());
                                
                switch (event.getAction()) {
                
                case MotionEvent.ACTION_DOWN:
                    
                    // Record drag start position
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                
                    // Reset touch state
                    this.resetTouchState();
                    // Starting at Double.MAX_VALUE lets the first marker in range win; each later
                    // hit must be strictly closer, and hitTestPoint then clears the earlier flag.
                    // Example: a touch at (100, 100), with the left eye at (110, 100) and the
                    // mouth at (100, 105), flags the left eye at distance 10, then the mouth at
                    // distance 5 replaces it.
                    this.minTouchDistance = Double.MAX_VALUE;
            
                    // Test touched points
                    if (hitTestPoint(touchX, touchY, leftEye, grabSize))
                        touchedLeftEye = true;
                    if (hitTestPoint(touchX, touchY, rightEye, grabSize))
                        touchedRightEye = true;
                    if (hitTestPoint(touchX, touchY, mouth, grabSize))
                        touchedMouth = true;
                    if (hitTestPoint(touchX, touchY, chin, grabSize))
                        touchedChin = true;
                    if (includeHead && hitTestPoint(touchX, touchY, head, grabSize))
                        touchedHead = true;
                    break;
            
                case MotionEvent.ACTION_MOVE:
                    
                    // If no marker was flagged on press, this only updates the last touch
                    // position.
                    dragSelectedPoint(touchX, touchY, edgeMargin);
                    invalidate();
                    break;
            
                case MotionEvent.ACTION_UP:
                    
                    // The final movement is applied before the flags are cleared, so it is kept,
                    // and the redraw that follows no longer shows the zoom.
                    dragSelectedPoint(touchX, touchY, edgeMargin);
                    resetTouchState();
                    invalidate();
            
                    // Reports a click for the consumed touch, so click handling and accessibility
                    // events stay in step with the gesture.
                    v.performClick();
                    break;
                }
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Returns true only when the touch lies strictly inside the square of side 2 * radius around
     * pt and is nearer than any marker accepted earlier in this press. On such a hit it clears
     * every flag, so the caller sets just this marker's flag.
     */
    private boolean hitTestPoint(float x,
                                 float y,
                                 PointF pt,
                                 int radius){
        if (x > pt.x - radius && x < pt.x + radius
                && y > pt.y - radius && y < pt.y + radius) {
                // We have a hit, see if it's closer than any points preceding this one
                // Compute distance from this point
                double distance = Math.sqrt(
                        (x - pt.x) * (x - pt.x)
                                + (y - pt.y) * (y - pt.y));
                if (distance < this.minTouchDistance) {
                    // Remove touch from previous points since this is closer
                    this.minTouchDistance = distance;
                    this.resetTouchState();
                    return true;
                }
            }
        return false;
    }
    /**
     * Adds the drag delta, then clamps the point to imageRect shrunk by edgeMargin on each side so
     * it stays on the picture. Example: with imageRect.left at 0 and a margin of 10 px, a point
     * dragged to x = -30 ends at x = 10.
     */
    private void movePoint(PointF pt, float dx, float dy, int edgeMargin){
        pt.x = pt.x + dx;
        pt.y = pt.y + dy;
        if (pt.x < imageRect.left + edgeMargin)
            pt.x = imageRect.left + edgeMargin;
        if (pt.x > imageRect.right - edgeMargin)
            pt.x = imageRect.right - edgeMargin;
        if (pt.y < imageRect.top + edgeMargin)
            pt.y = imageRect.top + edgeMargin;
        if (pt.y > imageRect.bottom - edgeMargin)
            pt.y = imageRect.bottom - edgeMargin;
    }
    /**
     * lastTouchX/Y advance on every call, even when no marker is flagged, so a drag never jumps by
     * an accumulated distance. At most one branch runs, because at most one flag is set.
     */
    private void dragSelectedPoint(float touchX, float touchY, int edgeMargin){
        // Compute movement
        final float dx = touchX - lastTouchX;
        final float dy = touchY - lastTouchY;
        lastTouchX = touchX;
        lastTouchY = touchY;
        // Apply movement to point if touched
        if (this.touchedLeftEye){
            this.movePoint(leftEye, dx, dy, edgeMargin);
        } else
        if (this.touchedRightEye){
            this.movePoint(rightEye, dx, dy, edgeMargin);
        } else
        if (this.touchedMouth){
            this.movePoint(mouth, dx, dy, edgeMargin);
        } else
            if (this.touchedChin){
                this.movePoint(chin, dx, dy, edgeMargin);
            } else
                if (this.touchedHead){
                    this.movePoint(head, dx, dy, edgeMargin);
                }
    }
    /**
     * Draws nothing until the surface is valid and a bitmap is loaded. Each shape is stroked first
     * with the wide dark shadow paint and then with the narrower accent paint, so the accent looks
     * edged in dark grey; reversing the order would hide the accent.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (holder != null){
            if (holder.getSurface() != null){
                if (holder.getSurface().isValid()) {
                    canvas.drawColor(Color.TRANSPARENT);

                    if (bitmap != null){
                        if (imageRect == null){
                            imageRect = computeImageRect();
                        }
                        if (imageRect != null) {

                            //// Initialize paint objects
                            if (outlinePaint == null
                                    || pointFillPaint == null
                                    || shadowPaint == null
                                    || pointOutlinePaint == null
                                    || accentPaint == null
                                    || labelPaint == null) {

                                // Thick white
                                this.outlinePaint = new Paint();
                                this.outlinePaint.setStrokeWidth(AppUtils.dpToPixels(3, getResources()));
                                this.outlinePaint.setStyle(Paint.Style.STROKE);
                                this.outlinePaint.setARGB(255, 255, 255, 255);

                                // Thick dark grey
                                this.shadowPaint = new Paint();
                                this.shadowPaint.setStrokeWidth(AppUtils.dpToPixels(6, getResources()));
                                this.shadowPaint.setStyle(Paint.Style.STROKE);
                                this.shadowPaint.setARGB(255, 50, 50, 50);

                                // Thin dark grey
                                this.pointOutlinePaint = new Paint();
                                this.pointOutlinePaint.setStrokeWidth(AppUtils.dpToPixels(2, getResources()));
                                this.pointOutlinePaint.setStyle(Paint.Style.STROKE);
                                this.pointOutlinePaint.setARGB(255, 50, 50, 50);

                                // Thick, in the app color
                                this.accentPaint = new Paint();
                                this.accentPaint.setStrokeWidth(AppUtils.dpToPixels(3, getResources()));
                                this.accentPaint.setStyle(Paint.Style.STROKE);
                                this.accentPaint.setColor(getResources().getColor(R.color.appcolor));

                                // White
                                this.pointFillPaint = new Paint();
                                this.pointFillPaint.setStyle(Paint.Style.FILL);
                                this.pointFillPaint.setARGB(255, 255, 255, 255);
                                // White text
                                this.labelPaint = new Paint();
                                this.labelPaint.setARGB(255, 255, 255, 255);
                                this.labelPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.helpFontSize));
                            }

                            // Draw the bitmap
                            if (this.bitmap != null && this.imageRect != null){
                                // A null source rectangle scales the whole bitmap into imageRect,
                                // the same area the marker coordinates refer to.
                                canvas.drawBitmap(this.bitmap, null, this.imageRect, null);
                            }

                            // Point radius
                            final int radius = (int)AppUtils.dpToPixels(5, getResources());

                            // Draw left eye
                            canvas.drawCircle(leftEye.x,
                                    leftEye.y,
                                    radius,
                                    this.pointFillPaint);
                            canvas.drawCircle(leftEye.x,
                                    leftEye.y,
                                    radius,
                                    this.pointOutlinePaint);
                            // The ring four dot-radii out marks the eye area around the small dot.
                            canvas.drawCircle(leftEye.x,
                                    leftEye.y,
                                    radius * 4,
                                    this.shadowPaint);
                            canvas.drawCircle(leftEye.x,
                                    leftEye.y,
                                    radius * 4,
                                    this.accentPaint);
                            // Label it
                            String eyeLabel = getResources().getString(R.string.eye);
                            // The eye label is measured once and reused for both eyes;
                            // labelHeight, descent minus ascent, is the full text height.
                            float labelWidth = this.labelPaint.measureText(eyeLabel,0, eyeLabel.length());
                            float labelHeight = this.labelPaint.descent() - this.labelPaint.ascent();
                            // Text is centred on the point horizontally, with its baseline one
                            // text height plus one dot radius above the point.
                            canvas.drawText(eyeLabel,
                                    leftEye.x - labelWidth / 2,
                                    leftEye.y - radius - labelHeight,
                                    labelPaint);

                            // Draw the right eye
                            canvas.drawCircle(rightEye.x,
                                    rightEye.y,
                                    radius,
                                    this.pointFillPaint);
                            canvas.drawCircle(rightEye.x,
                                    rightEye.y,
                                    radius,
                                    this.pointOutlinePaint);
                            canvas.drawCircle(rightEye.x,
                                    rightEye.y,
                                    radius * 4,
                                    this.shadowPaint);
                            canvas.drawCircle(rightEye.x,
                                    rightEye.y,
                                    radius * 4,
                                    this.accentPaint);
                            // Label it
                            canvas.drawText(eyeLabel,
                                    rightEye.x - labelWidth / 2,
                                    rightEye.y - radius - labelHeight,
                                    labelPaint);

                            // Draw the mouth
                            int minMouthWidth = (int)AppUtils.dpToPixels(30, getResources());
                            // The mouth oval scales with eye spacing: 0.75 of the horizontal eye
                            // distance, with a 30 dp floor. Example: eyes 200 px apart give
                            // mouthWidth 150 and mouthHeight 25, so the oval spans 150 x 50 px
                            // centred on the mouth point.
                            float mouthWidth = Math.abs(rightEye.x - leftEye.x) * .75f;
                            if (mouthWidth < minMouthWidth)
                                mouthWidth = minMouthWidth;
                            float ovalX, ovalY;
                            ovalX = mouth.x - mouthWidth / 2;
                            ovalY = mouth.y;
                            canvas.drawCircle(mouth.x,
                                    mouth.y,
                                    radius,
                                    this.pointFillPaint);
                            canvas.drawCircle(mouth.x,
                                    mouth.y,
                                    radius,
                                    this.pointOutlinePaint);
                            float mouthHeight = mouthWidth / 6.0f;
                            RectF mouthRect = new RectF(ovalX,
                                    ovalY - mouthHeight,
                                    ovalX + mouthWidth,
                                    ovalY + mouthHeight);
                            canvas.drawOval(mouthRect,
                                    this.shadowPaint);
                            canvas.drawOval(mouthRect,
                                    this.accentPaint);
                            String mouthLabel = getResources().getString(R.string.mouth);
                            labelWidth = this.labelPaint.measureText(mouthLabel,0, mouthLabel.length());
                            // The label sits half a text height above the oval's top edge.
                            canvas.drawText(mouthLabel,
                                    mouth.x - labelWidth / 2,
                                    mouth.y - mouthHeight - labelHeight / 2,
                                    labelPaint);

                            // Draw the chin
                            int minChinWidth = (int)AppUtils.dpToPixels(30, getResources());
                            // The chin arc is half the eye distance wide, with a 30 dp floor, and
                            // a quarter of that tall. Its box ends at the chin point, and the 10
                            // to 170 degree sweep, measured clockwise from 3 o'clock, draws the
                            // lower half, so the curve bottoms out at the chin.
                            float arcWidth = Math.abs(rightEye.x - leftEye.x) * .5f;
                            if (arcWidth < minChinWidth)
                                arcWidth = minChinWidth;
                            float arcHeight = arcWidth / 4.0f;
                            float arcX, arcY;
                            arcX = chin.x - arcWidth / 2.0f;
                            arcY = chin.y;
                            RectF arcRect = new RectF(arcX,
                                    arcY - arcHeight,
                                    arcX + arcWidth,
                                    arcY);
                            canvas.drawArc(arcRect,
                                    10,
                                    160,
                                    false,
                                    this.shadowPaint);
                            canvas.drawArc(arcRect,
                                    10,
                                    160,
                                    false,
                                    this.accentPaint);
                            canvas.drawCircle(chin.x,
                                    chin.y,
                                    radius,
                                    this.pointFillPaint);
                            canvas.drawCircle(chin.x,
                                    chin.y,
                                    radius,
                                    this.pointOutlinePaint);
                            String chinLabel = getResources().getString(R.string.chin);
                            labelWidth = this.labelPaint.measureText(chinLabel, 0, chinLabel.length());
                            canvas.drawText(chinLabel,
                                    chin.x - labelWidth / 2,
                                    chin.y - labelHeight / 2,
                                    labelPaint);

                            // draw the head, if haveHead
                            if (this.includeHead) {
                                int minHeadWidth = (int) AppUtils.dpToPixels(30, getResources());
                                arcWidth = Math.abs(rightEye.x - leftEye.x) * .5f;
                                if (arcWidth < minHeadWidth)
                                    arcWidth = minHeadWidth;
                                arcHeight = arcWidth / 4.0f;
                                arcX = head.x - arcWidth / 2.0f;
                                arcY = head.y;
                                // The head box starts at the head point and extends downward, and
                                // the 190 to 350 degree sweep draws the upper half, so the arc
                                // peaks at the head point.
                                arcRect = new RectF(arcX,
                                        arcY,
                                        arcX + arcWidth,
                                        arcY + arcHeight);
                                canvas.drawArc(arcRect,
                                        190,
                                        160,
                                        false,
                                        this.shadowPaint);
                                canvas.drawArc(arcRect,
                                        190,
                                        160,
                                        false,
                                        this.accentPaint);
                                canvas.drawCircle(head.x,
                                        head.y,
                                        radius,
                                        this.pointFillPaint);
                                canvas.drawCircle(head.x,
                                        head.y,
                                        radius,
                                        this.pointOutlinePaint);
                                String headLabel = getResources().getString(R.string.head);
                                labelWidth = this.labelPaint.measureText(headLabel,0, headLabel.length());
                                canvas.drawText(headLabel,
                                        head.x - labelWidth / 2,
                                        head.y - labelHeight / 2,
                                        labelPaint);
                            }

                            // Determine if we are zoomed in and which point to zoom in around
                            float dstSize = imageRect.width() * .3f;
                            // The zoom box is 30% of the displayed width and shows a source square
                            // 20% of the bitmap width. Example: a 1000 px wide imageRect and an
                            // 800 px wide bitmap give a 300 px box showing 160 bitmap pixels,
                            // about 1.9x magnification.
                            float srcSize = bitmap.getWidth() * .2f;
                            PointF ptCur = null;
                            boolean doZoom = false;
                            // Only the flag set on press can be true, so ptCur is the marker being
                            // dragged; with no flag set, no zoom is drawn.
                            if (touchedLeftEye){
                                ptCur = leftEye;
                                doZoom = true;
                            }
                            if (touchedRightEye) {
                                ptCur = rightEye;
                                doZoom = true;
                            }
                            if (touchedMouth) {
                                ptCur = mouth;
                                doZoom = true;
                            }
                            if (touchedChin) {
                                ptCur = chin;
                                doZoom = true;
                            }
                            if (touchedHead) {
                                ptCur = head;
                                doZoom = true;
                            }
                            if (doZoom) {
                                // Zoomed in area
                                // Want to put this at touch location but if point near left or top edge, want to keep the view on the screen
                                float dstRectX = ptCur.x - dstSize * .5f;
                                // Only the left and top edges are clamped. Example: dstSize 300
                                // and a point at (100, 200) give x = -50 and y = -250, both moved
                                // to 0.
                                if (dstRectX < 0)
                                    dstRectX = 0;
                                float dstRectY = ptCur.y - dstSize * 1.5f;
                                if (dstRectY < 0)
                                    dstRectY = 0;
                                dstRectF.set(dstRectX,
                                        dstRectY,
                                        dstRectX + dstSize,
                                        dstRectY + dstSize);
                                // First compute offset of point into the image display relative to left and top of area
                                float pointX = ptCur.x - imageRect.left;
                                float pointY = ptCur.y - imageRect.top;
                                // Next compute the position inside the actual bitmap
                                pointX = (pointX / imageRect.width()) * bitmap.getWidth();
                                pointY = (pointY / imageRect.height()) * bitmap.getHeight();
                                // Compute the area within the bitmap
                                int halfSrcSize = (int)(srcSize / 2.0f);
                                // srcRect is centred on the marker's bitmap pixel, with a side of
                                // twice halfSrcSize.
                                srcRect.set((int) pointX - halfSrcSize,
                                        (int) pointY - halfSrcSize,
                                        (int) pointX + halfSrcSize,
                                        (int) pointY + halfSrcSize);
                                // Paint it
                                canvas.drawBitmap(this.bitmap, this.srcRect, this.dstRectF, null);
                                canvas.drawRect(this.dstRectF, this.outlinePaint);
                                // Because srcRect is centred on the marker, this dot at the box
                                // centre shows where the marker falls in the magnified image.
                                canvas.drawCircle(dstRectX + (dstRectF.right - dstRectF.left) / 2,
                                        dstRectY + (dstRectF.bottom - dstRectF.top) / 2,
                                        (int) AppUtils.dpToPixels(10, getResources()),
                                        this.pointFillPaint);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * A dialog is dismissed and its reference released only while it is showing. A dialog that
     * exists but is not showing keeps its reference until the timer's onFinish replaces it.
     */
    private static void dismissProgressDialog() {
        if (progressDialog != null){
            // Try to close it nicely
            if (progressDialog.isShowing()){
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
    /**
     * Single-use load: onPreExecute starts a 500 ms timer, doInBackground decodes the image, and
     * onPostExecute, on the UI thread, stops the timer, closes any dialog and writes the results
     * into the enclosing view.
     */
    private final class LoadFacePointsTask extends AsyncTask<Void, Void, ImageHolder> {
        private String imagePath;
        private int width, height;
        /**
         * Default points built in the constructor; used only if the view has none when loading
         * ends.
         */
        private FacePoints facePoints;
        private Context context;
        private CountDownTimer timer;
        @Override
        protected  final ImageHolder doInBackground(Void... args) {
            Bitmap.Config config = Bitmap.Config.RGB_565;
            Point imageSize = new Point(width, height);
            // Decodes within the view size captured at construction, in RGB_565; onPostExecute
            // reads the holder's bitmap and status.
            ImageHolder imageHolder = ImageDecoder.decodeImage(  this.imagePath,
                    null,
                    -1,
                    imageSize,
                    false,
                    config);
            return imageHolder;
        }
        @Override
        protected  final void onPostExecute(ImageHolder imageHolder) {
            super.onPostExecute(imageHolder);

            // Cancel the dialog timer since it loaded before the 500ms
            timer.cancel();

            // And close the dialog if it's open
            dismissProgressDialog();

            // Assign the resulting bmp and pts to the view
            SurfaceViewLocateFacePoints svlfp = SurfaceViewLocateFacePoints.this;
            // A null bitmap is stored as is and reported below, and in that case no markers are
            // derived.
            svlfp.bitmap = imageHolder.bitmap;
            // Points set through setFacePoints (restored after recreation) are kept; otherwise
            // the FacePoints built in the constructor are used.
            if (svlfp.facePoints == null) svlfp.facePoints = this.facePoints;
            // Both error reports cast the context to Activity, so this view must be created with
            // an Activity context.
            if (svlfp.bitmap == null){
                AnimalFacesApp.sendError("LoadBitmapError_locatepoints",
                        "err:" + imageHolder.status,
                        (Activity)svlfp.context);
            }
            if (svlfp.facePoints == null){
                AnimalFacesApp.sendError("LoadBitmapError_locatepoints",
                        "PtsNull",
                        (Activity)svlfp.context);
            }
            // Markers are derived only when both bitmap and points are present; in either branch
            // loadTask is cleared so a later startLoadIfReady may run.
            if (svlfp.facePoints != null
                    && svlfp.bitmap != null) {
                // Recomputed for this bitmap, replacing any earlier value, because the markers
                // below are placed relative to it.
                svlfp.imageRect = svlfp.computeImageRect();

                if (svlfp.bitmap == null) {
                    AnimalFacesApp.sendError("SVLocateFacePoints",
                            "bmpNull2",
                            (Activity) svlfp.context);
                } else {

                    // fScale is bitmap pixels per view pixel, and because computeImageRect keeps
                    // the aspect ratio the width ratio serves both axes. Example: an 800x400
                    // bitmap in a 1000x1000 view gets imageRect Rect(0, 250, 1000, 750) and fScale
                    // 0.8, so a scaled point at bitmap pixel (400, 200) lands at view (500, 500).
                    int bitmapWidth = svlfp.bitmap.getWidth();
                    int bitmapHeight = svlfp.bitmap.getHeight();

                    // Find image scale relative to bitmap dimensions
                    float fScale = (float) bitmapWidth / svlfp.imageRect.width();

                    // Convert from normalized coordinates to actual position and draw there
                    svlfp.leftEye = FacePoints.scale(svlfp.facePoints.eyeLeft, bitmapWidth, bitmapHeight);
                    svlfp.leftEye.x = (svlfp.leftEye.x / fScale) + svlfp.imageRect.left;
                    svlfp.leftEye.y = (svlfp.leftEye.y / fScale) + svlfp.imageRect.top;

                    svlfp.rightEye = FacePoints.scale(svlfp.facePoints.eyeRight, bitmapWidth, bitmapHeight);
                    svlfp.rightEye.x = (svlfp.rightEye.x / fScale) + svlfp.imageRect.left;
                    svlfp.rightEye.y = (svlfp.rightEye.y / fScale) + svlfp.imageRect.top;

                    svlfp.mouth = FacePoints.scale(svlfp.facePoints.mouth, bitmapWidth, bitmapHeight);
                    svlfp.mouth.x = (svlfp.mouth.x / fScale) + svlfp.imageRect.left;
                    svlfp.mouth.y = (svlfp.mouth.y / fScale) + svlfp.imageRect.top;

                    svlfp.chin = FacePoints.scale(svlfp.facePoints.chin, bitmapWidth, bitmapHeight);
                    svlfp.chin.x = (svlfp.chin.x / fScale) + svlfp.imageRect.left;
                    svlfp.chin.y = (svlfp.chin.y / fScale) + svlfp.imageRect.top;

                    // head is derived from facePoints.top whatever includeHead says; it is simply
                    // not drawn or hit-tested when the flag is false.
                    svlfp.head = FacePoints.scale(svlfp.facePoints.top, bitmapWidth, bitmapHeight);
                    svlfp.head.x = (svlfp.head.x / fScale) + svlfp.imageRect.left;
                    svlfp.head.y = (svlfp.head.y / fScale) + svlfp.imageRect.top;
                }
                svlfp.loadTask = null;
                // Triggers onDraw with the new bitmap and markers.
                svlfp.postInvalidate();
            } else
                svlfp.loadTask = null;
        }
        public LoadFacePointsTask(String sFile,
                                  int viewWidth,
                                  int viewHeight,
                                  boolean includeHead,
                                  Context context) {
            this.imagePath = sFile;
            this.width = viewWidth;
            this.height = viewHeight;
            this.context = context;
            // These points are built from includeHead at the time the task is created.
            this.facePoints = new FacePoints(includeHead);
            // The 501 ms interval exceeds the 500 ms span, so only onFinish matters; if
            // onPostExecute cancels the timer first, quick loads never show the dialog.
            this.timer =  new CountDownTimer(500, 501) {
                @Override
                public final void onTick(long millisUntilFinished) {}
                @Override
                public final void onFinish() {
                    // Loading is taking a while, so show the progress dialog if it isn't showing yet
                    SurfaceViewLocateFacePoints svlfp = SurfaceViewLocateFacePoints.this;
                    // A dialog already showing, perhaps started by another instance through the
                    // shared static field, is left in place.
                    if (progressDialog == null
                            || !progressDialog.isShowing()){
                        progressDialog = new ProgressDialog(svlfp.context);
                        progressDialog.setTitle(svlfp.context.getString(R.string.dialog_progress_title_loadimage));
                        progressDialog.setMessage(svlfp.context.getString(R.string.dialog_progress_msg_loadimage));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        // Cancelable lets the user close the dialog; nothing here cancels the load
                        // task when that happens.
                        progressDialog.setCancelable(true);
                        progressDialog.setIndeterminate(true);
                        progressDialog.show();
                    }
                }
            };
        }
        @Override
        protected  final void onPreExecute() {
            // Timing begins when the task is executed, so the 500 ms window covers the decode.
            timer.start();
            super.onPreExecute();
        }
    }
}
