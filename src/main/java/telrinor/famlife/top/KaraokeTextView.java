package telrinor.famlife.top;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

/**
 * One lyric line drawn in the base colour, with the part up to the progress drawn again in the
 * active colour over it.
 */
public final class KaraokeTextView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public String text = "";
    public float progress;
    public int activeColor = 0xFFFFFFFF;
    public int baseColor = 0x99FFFFFF;
    public int lyricAlignment = 1;

    public KaraokeTextView(Context context) {
        super(context);
        setTextSizeSp(22.0f);
    }

    public final void setText(String text) {
        this.text = text == null ? "" : text;
        invalidate();
    }

    public final void setProgress(float progress) {
        this.progress = Math.max(0.0f, Math.min(1.0f, progress));
        invalidate();
    }

    public final void setActiveColor(int color) {
        activeColor = color;
        invalidate();
    }

    public final void setBaseColor(int color) {
        baseColor = color;
        invalidate();
    }

    public final void setTextSizeSp(float sp) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        // The height follows the text size.
        requestLayout();
        invalidate();
    }

    /** 0 left, 1 center, 2 right. */
    public final void setLyricAlignment(int alignment) {
        lyricAlignment = alignment;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        int width = resolveSize((int) Math.ceil(paint.measureText(text)) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) Math.ceil(fm.descent - fm.ascent) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float textWidth = paint.measureText(text);
        float room = getWidth() - getPaddingLeft() - getPaddingRight();
        float x = getPaddingLeft() + (lyricAlignment == 1 ? (room - textWidth) / 2.0f : lyricAlignment == 2 ? room - textWidth : 0.0f);
        float y = getPaddingTop() - paint.getFontMetrics().ascent;
        paint.setColor(baseColor);
        canvas.drawText(text, x, y, paint);
        // The sung part is the same text again, clipped to the progress share of its width.
        canvas.save();
        canvas.clipRect(x, 0.0f, x + textWidth * progress, getHeight());
        paint.setColor(activeColor);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }
}
