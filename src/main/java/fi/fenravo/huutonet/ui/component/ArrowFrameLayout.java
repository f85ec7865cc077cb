/*
 * Draws its own background as a rectangle with a triangular arrow on the top or bottom edge, while
 * FrameLayout lays out the children. init reads the XML attributes, reserves padding on the arrow
 * side and picks an outline or a fill paint; onDraw rebuilds the path on each draw from the
 * current size and horizontalPosition. The fill setters and setActivated change the shared paint's
 * color and redraw.
 */
package fi.fenravo.huutonet.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import fi.fenravo.huutonet.R;

/**
 * Frame layout that draws its background with an arrow on top or bottom.
 */
public class ArrowFrameLayout extends FrameLayout {

    /**
     * Half the arrow's base width and its height, in raw pixels; it is used for padding and path
     * offsets without density conversion.
     */
    private static final int ARROW_SIZE = 18;
    /**
     * In dips, converted on each draw; the arrow tip stays at least this plus ARROW_SIZE away from
     * either side.
     */
    private static final int MIN_MARGIN_ARROW_AND_CORNER = 15;
    private Paint pathPaint;
    private Path polyPath;

    /**
     * Opaque black doubles as the marker for no stroke: only another color switches the paint to
     * outline mode.
     */
    private int strokeColor = 0xFF000000;  // Defaults to black color.
    private int strokeWidth = 0;
    private int fillColor = 0xffffffff;
    private int fillColorActivated = 0xffffffff;
    /**
     * Arrow tip position as a fraction of the width, 0 at the left edge and 1 at the right, before
     * clamping.
     */
    private float horizontalPosition = 0.0f;

    public static final int TOP = 0, BOTTOM = 1;
    private int verticalPosition = TOP;

    public ArrowFrameLayout(Context context) {
        super(context);
        init(null);
    }

    public ArrowFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ArrowFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ArrowFrameLayout);
        strokeColor = a.getColor(3, strokeColor);
        strokeWidth = a.getDimensionPixelSize(4,
                strokeWidth);
        fillColor = a.getColor(0,
                fillColor);
        fillColorActivated = a.getColor(1,
                fillColor);
        horizontalPosition = a.getFloat(2,
                horizontalPosition);
        verticalPosition = a.getColor(5,
                verticalPosition);
        a.recycle();

        // Padding on the arrow side keeps children off the triangle; any other value leaves the
        // padding alone.
        if(verticalPosition == TOP) {
            setPadding(0,ARROW_SIZE,0,0);
        } else if(verticalPosition == BOTTOM) {
            setPadding(0,0,0,ARROW_SIZE);
        }

        if (strokeColor != 0xFF000000) {
            pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pathPaint.setColor(strokeColor);
            pathPaint.setStrokeWidth(strokeWidth);
            pathPaint.setStyle(Paint.Style.STROKE);
            pathPaint.setStrokeJoin(Paint.Join.ROUND);
            pathPaint.setStrokeCap(Paint.Cap.ROUND);
            pathPaint.setPathEffect(new CornerPathEffect(2));
        } else {
            pathPaint = new Paint();
            pathPaint.setColor(fillColor);
            pathPaint.setStrokeWidth(strokeWidth);
            pathPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            pathPaint.setStrokeJoin(Paint.Join.ROUND);
            pathPaint.setStrokeCap(Paint.Cap.ROUND);
            pathPaint.setPathEffect(new CornerPathEffect(2));
        }

        polyPath = new Path();
        polyPath.setFillType(Path.FillType.WINDING);
        // ViewGroups skip onDraw by default, so the custom background would not be drawn without
        // this.
        setWillNotDraw(false);
    }

    public void setHorizontalPosition(float horizontalPosition) {
        this.horizontalPosition = horizontalPosition;
        invalidate();
    }

    private float convertDIPtoPixel(int dips) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, getResources().getDisplayMetrics());
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
        pathPaint.setColor(this.fillColor);
        invalidate();
    }

    public void setFillColorActivated(int fillColor) {
        this.fillColorActivated = fillColor;
        pathPaint.setColor(this.fillColorActivated);
        invalidate();
    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);
        // Only the fill paint changes color; an outlined layout looks the same activated or not.
        if (strokeColor == 0xFF000000 && activated) {
            pathPaint.setColor(fillColorActivated);
        } else if (strokeColor == 0xFF000000) {
            pathPaint.setColor(fillColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // Too short to fit the arrow, so only the default drawing happens.
        if (h <= ARROW_SIZE) {
            super.onDraw(canvas);
            return;
        }

        w -= strokeWidth; // compensate stroke width for line offset.
        h -= strokeWidth; // compensate stroke width for line offset.

        float minimumMarginBetweenArrowAndCorner = convertDIPtoPixel(MIN_MARGIN_ARROW_AND_CORNER);

        // Example at 2x density, width 400, no stroke: the margin is 30 px, so position 0 gives 0,
        // below 48, and is moved to 48; position 1 gives 400, above 352, and is moved to 352.
        float arrowX = horizontalPosition * (float)w;
        if(arrowX - (float)ARROW_SIZE < minimumMarginBetweenArrowAndCorner ) {
            arrowX = minimumMarginBetweenArrowAndCorner + ARROW_SIZE;
        }
        else if (arrowX + (float)ARROW_SIZE > (float)w - minimumMarginBetweenArrowAndCorner) {
            arrowX = ((float)w - minimumMarginBetweenArrowAndCorner) - (float)ARROW_SIZE;
        }

        polyPath.reset();
        switch (verticalPosition) {
            case TOP:
                // Starts at the top left below the arrow, rises to the tip at y 0, then runs
                // clockwise around the body.
                polyPath.moveTo(0, ARROW_SIZE);
                polyPath.lineTo(arrowX - ARROW_SIZE, ARROW_SIZE);
                polyPath.lineTo(arrowX, 0);
                polyPath.lineTo(arrowX + ARROW_SIZE, ARROW_SIZE);
                polyPath.lineTo(w, ARROW_SIZE);
                polyPath.lineTo(w, h);
                polyPath.lineTo(0, h);
                break;
            case BOTTOM:
                // The body spans y 0 to h minus ARROW_SIZE, with the tip touching the bottom at y
                // h.
                polyPath.moveTo(0, 0);
                polyPath.lineTo(w, 0);
                polyPath.lineTo(w, h-(ARROW_SIZE));
                polyPath.lineTo(arrowX + ARROW_SIZE, h-(ARROW_SIZE));
                polyPath.lineTo(arrowX, h);
                polyPath.lineTo(arrowX - ARROW_SIZE, h-(ARROW_SIZE));
                polyPath.lineTo(0, h-(ARROW_SIZE));
                break;
        }
        polyPath.close();

        canvas.save();
        // With w and h reduced by the stroke width and the path shifted by half of it, a stroke of
        // 4 on a 200 px view runs from 2 to 198, so its outer edge stays within 0 to 200.
        canvas.translate(strokeWidth * 0.5f, strokeWidth * 0.5f);  // Center the path
        canvas.drawPath(polyPath, pathPaint);
        canvas.restore();
        super.onDraw(canvas);
    }
}
