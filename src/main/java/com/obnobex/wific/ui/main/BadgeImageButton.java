/*
 * Draws an image button forced square that, when given a nonzero count, overlays a gradient-filled
 * circle with that number near its top right. onMeasure sizes the button, caches the height and
 * prepares the three paints and the radial shader from it. onDraw draws with those cached values,
 * so the overlay relies on measurement having run first. setNewBadges only stores the count used
 * by later draws.
 */
package com.obnobex.wific.ui.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.obnobex.wific.R;

public class BadgeImageButton extends ImageButton {

    private Paint m_paint = new Paint();
    private Paint m_paint_border = new Paint();
    private Paint m_paint_text = new Paint();
    /**
     * Fill colour at the gradient centre, and the colour of the border circle drawn behind the
     * fill.
     */
    private int m_color = 0xff69af26;
    private int m_color_border = 0xff1c380a;
    private int m_height = 0;
    private RectF m_rect = new RectF();
    private int mNewBadges = 0;

    public BadgeImageButton(Context context) {
        super(context);
    }

    public BadgeImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BadgeImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height becomes both sides, since setMeasuredDimension at the end discards
        // the measured width.
        m_height = this.getMeasuredHeight();

        m_rect.set(0, 0, m_height, m_height);
        // Badge text is half the title button text size, white and bold, centred horizontally on
        // the x passed to drawText.
        m_paint_text.setTextSize(getResources().getDimension(R.dimen.title_button_size)/2);
        m_paint_text.setTextAlign(Paint.Align.CENTER);
        m_paint_text.setColor(0xFFFFFFFF);
        m_paint_text.setTypeface(Typeface.DEFAULT_BOLD);

        // border
        m_paint_border.setColor(m_color_border);
        m_paint_border.setStrokeWidth(1);
        m_paint_border.setStyle(Paint.Style.FILL);

        m_paint.setAntiAlias(true);
        // RadialGradient rejects a radius of zero or less, so a height of 0 falls back to 1.
        Shader targetShader = createShader(m_height > 0 ? m_height : 1);
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setShader(targetShader);
        m_paint.setColor(m_color);

        // keep the button square
        setMeasuredDimension(m_height, m_height);
    }

    private Shader createShader(int w) {
        // Gradient centred where onDraw places the circle, (3w/4, w/3), with radius w from m_color
        // to white; the circle's radius is w/4, so it shows only the inner quarter of the ramp.
        return new RadialGradient(w*3/4,w/3, w, m_color, 0xFFFFFFFF, Shader.TileMode.MIRROR);
    }

    private static Shader createShader2() {
        return new SweepGradient(0, 0, 0xFFFF0000, 0xFF0000FF);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing extra is drawn while the count is 0.
        if (m_rect != null && mNewBadges != 0) {
            // draw circle with total number
            // border first
            canvas.drawCircle(m_height*3/4 + 1, m_height/3 - 2, m_height/4, m_paint_border);
            canvas.drawCircle(m_height*3/4, m_height/3, m_height/4, m_paint);
            canvas.drawText(Integer.toString(mNewBadges), m_height*3/4,  m_height/3 + m_paint_text.getTextSize()/3, m_paint_text);
        }
    }

    public void setNewBadges(int newBadges) {
        // Stores the count only; it appears the next time the view draws.
        mNewBadges = newBadges;
    }
}
