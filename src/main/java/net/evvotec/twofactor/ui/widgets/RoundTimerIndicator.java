/*
 * Draws a circular countdown: a full rim arc, a coloured bar arc, a filled inner circle and
 * centred text, all from fields filled by XML attributes and setters. The caller drives it with
 * setRemainingSeconds, which picks a colour band, rebuilds the paints, sets the text and bar angle
 * and posts a message whose handler invalidates the view. When spinning is true, that handler also
 * moves the bar and re-posts itself every delayMillis. Geometry is computed, and the paints first
 * built, when the view is attached to a window.
 */
package net.evvotec.twofactor.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import net.intermedia.verikey.R;

/**
 * An indicator of progress, similar to Android's ProgressBar. Can be used in two
 * modes: - Spinning mode (a bar of fixed length rotates) -
 * Progress mode, on a scale from 0 to 360
 */
public class RoundTimerIndicator extends View {
    // Sizes (with defaults)
    private int circleRadius = 80;
    /**
     * Sizes are pixels, except barLength, which is the sweep in degrees of the arc drawn while
     * spinning.
     */
    private int barLength = 60;
    private int barWidth = 20;
    private int rimWidth = 20;
    private int textSize = 20;
    private int paddingTop = 5;
    private int paddingBottom = 5;
    private int paddingLeft = 5;
    private int paddingRight = 5;
    private int outerRadius = 100;

    // Colors (with defaults)
    private int barColor = 0xAA000000;
    private int circleColor = 0x00000000;
    private int rimColor = 0xAADDDDDD;
    private int textColor = 0xFF000000;
    /**
     * The paints take the colour and width fields only inside setupPaints, so changing those
     * fields shows nothing until that method runs again.
     */
    private Paint barPaint = new Paint();
    private Paint circlePaint = new Paint();
    private Paint rimPaint = new Paint();
    private Paint textPaint = new Paint();
    private RectF outerRect = new RectF();
    private RectF innerRect = new RectF();
    private int spinSpeed = 1;
    private int delayMillis = 0;
    /**
     * Each message redraws the view; in spinning mode it also advances angle by spinSpeed, resets
     * it to 0 once it passes 360 and schedules the next tick, so one message keeps the loop going
     * until spinning becomes false.
     */
    private Handler tickHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            invalidate();
            if (spinning) {
                angle = angle + spinSpeed;
                if (angle > 360) {
                    angle = 0;
                }
                tickHandler.sendEmptyMessageDelayed(0, delayMillis);
            }
        }
    };

    // Other
    int angle = 0;

    /**
     * Selects how onDraw reads angle: as the start offset of a fixed-length bar when true, and as
     * the sweep from 12 o'clock when false.
     */
    boolean spinning = false;

    private String text = "";
    /**
     * Holds text split on newlines; this is what onDraw paints.
     */
    private String[] splitText = {};
    private ProgressListener progressListener;

    public RoundTimerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // getDimension returns pixels, which are truncated to int.
        applyAttributes(context.obtainStyledAttributes(attrs,
                R.styleable.ProgressWheel));
    }

    /**
     * Use a TypedArray to customize the wheel
     *
     * @param typedArray the ProgressWheel attributes
     */
    private void applyAttributes(TypedArray typedArray) {
        // Bar width
        barWidth = (int) typedArray.getDimension(R.styleable.ProgressWheel_pw_barWidth, barWidth);
        // Rim width
        rimWidth = (int) typedArray.getDimension(R.styleable.ProgressWheel_pw_rimWidth, rimWidth);
        // Speed
        spinSpeed = (int) typedArray.getDimension(R.styleable.ProgressWheel_pw_spinSpeed, spinSpeed);
        // Delay
        delayMillis = typedArray.getInteger(R.styleable.ProgressWheel_pw_delayMillis, delayMillis);
        // Negative delays are clamped to 0, which makes the spin handler re-post at once.
        delayMillis = delayMillis > 0 ? delayMillis : 0;
        // Bar Color
        barColor = typedArray.getColor(R.styleable.ProgressWheel_pw_barColor, barColor);
        // Bar Length
        barLength = (int) typedArray.getDimension(R.styleable.ProgressWheel_pw_barLength, barLength);
        // Text
        textSize =(int) typedArray.getDimension(R.styleable.ProgressWheel_pw_textSize, textSize);
        textColor =typedArray.getColor(R.styleable.ProgressWheel_pw_textColor, textColor);
        // A layout without the text attribute keeps the empty default.
        if (typedArray.hasValue(R.styleable.ProgressWheel_pw_text)) {
            setText(typedArray.getString(R.styleable.ProgressWheel_pw_text));
        }

        // Color of the rim
        rimColor = typedArray.getColor(R.styleable.ProgressWheel_pw_rimColor, rimColor);
        // Set the background color of the circle
        circleColor = typedArray.getColor(R.styleable.ProgressWheel_pw_circleColor, circleColor);
        typedArray.recycle();
    }

    /**
     * Set the properties of the paints we're using to draw the progress wheel
     */
    private void setupPaints() {
        barPaint.setColor(barColor);
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);

        rimPaint.setColor(rimColor);
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(rimWidth);

        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        textPaint.setColor(textColor);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
    }

    /**
     * Values 11 to 30 pick blue and reset angle, 4 to 10 pick orange, and 3 or less pick red;
     * above 30 the colours stay as they are, but the listener is still given the current text
     * colour. The text shows seconds minus one and the sweep becomes (31 - seconds) * 12 degrees,
     * so 30 gives text 29 and 12 degrees, and 1 gives 0 and a full 360.
     */
    public void setRemainingSeconds(int seconds) {
        if (seconds <= 30 && seconds > 10) {
            angle = 0;
            barColor = getResources().getColor(R.color.indicator_color_blue);
            textColor = barColor;
        } else if (seconds <= 10 && seconds > 3) {
            barColor = getResources().getColor(R.color.indicator_color_orange);
            textColor = barColor;
        } else if (seconds <= 3) {
            barColor = getResources().getColor(R.color.indicator_color_red);
            textColor = barColor;
        }
        if (progressListener != null) {
            progressListener.onColorChanged(textColor);
        }
        setupPaints();
        // Forcing progress mode ends any spin loop, so the posted message redraws once and does
        // not re-post.
        spinning = false;
        setText(String.valueOf(seconds - 1));
        tickHandler.sendEmptyMessage(0);
        angle = (31 - seconds) * 12;
    }

    public int getBarColor() {
        return barColor;
    }

    public int getBarLength() {
        return barLength;
    }

    public int getBarWidth() {
        return barWidth;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public int getDelayMillis() {
        return delayMillis;
    }

    /**
     * These getters return the fields rather than the View's own padding, so computeBounds reads
     * back the default of 5 or whatever the padding setters stored.
     */
    @Override
    public int getPaddingBottom() {
        return paddingBottom;
    }

    @Override
    public int getPaddingLeft() {
        return paddingLeft;
    }

    @Override
    public int getPaddingRight() {
        return paddingRight;
    }

    @Override
    public int getPaddingTop() {
        return paddingTop;
    }

    public int getRimColor() {
        return rimColor;
    }

    public Shader getRimShader() {
        return rimPaint.getShader();
    }

    public int getRimWidth() {
        return rimWidth;
    }

    public int getSpinSpeed() {
        return spinSpeed;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    /**
     * computeBounds runs only here, so a later change to the layout size, bar width or padding
     * does not move the drawing until the view is attached again.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        computeBounds();
        setupPaints();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the rim
        canvas.drawArc(innerRect, 360, 360, false, rimPaint);

        // Draw the bar
        if (spinning) {
            // The arc starts at the top (-90 in Canvas angles), turned clockwise by angle, and
            // spans barLength degrees.
            canvas.drawArc(innerRect, angle - 90, barLength, false, barPaint);
        } else {
            // The arc sweeps clockwise from the top by angle, so 180 fills the right half.
            canvas.drawArc(innerRect, -90, angle, false, barPaint);
        }

        // Draw the inner circle
        canvas.drawCircle((innerRect.width() / 2) + rimWidth + paddingLeft,
                (innerRect.height() / 2) + rimWidth + paddingTop, circleRadius, circlePaint);

        // Each line is centred horizontally, with its baseline 10 px below the view's vertical
        // centre.
        for (String text : splitText) {
            float textWidth = textPaint.measureText(text);
            canvas.drawText(text, getWidth() / 2 - textWidth / 2, getHeight() / 2 + 10, textPaint);
        }
    }

    /**
     * Compute the rectangles and radii used to draw the progress wheel
     */
    private void computeBounds() {
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();

        // Sizes come from the layout params rather than the measured view, and innerRect, the path
        // of every arc, is inset by barWidth on each side.
        outerRect = new RectF(paddingLeft, paddingTop, getLayoutParams().width - paddingRight,
                getLayoutParams().height - paddingBottom);

        innerRect = new RectF(paddingLeft + barWidth, paddingTop + barWidth, getLayoutParams().width - paddingRight
                - barWidth, getLayoutParams().height - paddingBottom - barWidth);

        // Example: width 200, paddingRight 5 and barWidth 20 give outerRadius (200 - 5 - 20) / 2 =
        // 87 with integer division, and circleRadius 87 - 20 + 1 = 68.
        outerRadius = ((getLayoutParams().width - paddingRight - barWidth) / 2);
        circleRadius = outerRadius - barWidth + 1;
    }

    /**
     * Colour and width setters only store values; setupPaints, which runs on attach and in
     * setRemainingSeconds, applies them.
     */
    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

    public void setBarLength(int barLength) {
        this.barLength = barLength;
    }

    public void setBarWidth(int barWidth) {
        this.barWidth = barWidth;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
    }

    public void setDelayMillis(int delayMillis) {
        this.delayMillis = delayMillis;
    }

    public void setPaddingBottom(int paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setPaddingLeft(int paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingRight(int paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingTop(int paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setRimColor(int rimColor) {
        this.rimColor = rimColor;
    }

    public void setRimShader(Shader shader) {
        rimPaint.setShader(shader);
    }

    public void setRimWidth(int rimWidth) {
        this.rimWidth = rimWidth;
    }

    public void setSpinSpeed(int spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public void setText(String text) {
        this.text = text;
        this.splitText = this.text.split("\n");
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * Receives the text colour each time setRemainingSeconds runs.
     */
    public interface ProgressListener {
        void onColorChanged(int color);
    }
}
