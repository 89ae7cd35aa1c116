// Stands in for AudioWaveView of the audiowave-progressbar library (not served): draws the given
// bytes as a bar waveform, the played part (progress 0..100) in full colour, and reports drags.
// Its attributes are read through the library's R (src/main/java/rm/com/audiowave/R.java). aapt
// v1 gives attrs the first type id (0x7f01...), so the app cannot own that R's 0x7f03... ids: an
// attribute written in a layout does not reach this view, and the defaults below apply.
package rm.com.audiowave;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the bytes as rounded bars, one per bar width that fits across the view, and rebuilds the
 * bar heights on the next draw after new data or a resize. Bars before the progress fraction are
 * drawn opaque and the rest faded, and touches become progress values that are reported to the
 * listener.
 */
public class AudioWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float chunkHeight;
    private final float chunkWidth;
    private final float chunkSpacing;
    private final float chunkRadius;
    private final float minChunkHeight;
    private final int waveColor;
    private float progress;
    private byte[] rawData = new byte[0];
    private float[] chunks;
    private OnProgressListener onProgressListener;

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioWaveView);
        chunkHeight = a.getDimension(R.styleable.AudioWaveView_chunkHeight, 0);
        chunkWidth = a.getDimension(R.styleable.AudioWaveView_chunkWidth, 3 * dp);
        chunkSpacing = a.getDimension(R.styleable.AudioWaveView_chunkSpacing, 1 * dp);
        chunkRadius = a.getDimension(R.styleable.AudioWaveView_chunkRadius, 1 * dp);
        minChunkHeight = a.getDimension(R.styleable.AudioWaveView_minChunkHeight, 2 * dp);
        waveColor = a.getColor(R.styleable.AudioWaveView_waveColor, 0xFF1E88E5);
        progress = a.getFloat(R.styleable.AudioWaveView_progress, 0);
        a.recycle();
    }

    public void setRawData(byte[] raw) {
        rawData = raw;
        chunks = null;
        invalidate();
    }

    public void setProgress(float progress) {
        if (progress < 0 || progress > 100) {
            throw new IllegalArgumentException("Progress must be in 0..100");
        }
        this.progress = progress;
        invalidate();
        if (onProgressListener != null) {
            onProgressListener.onProgressChanged(progress, false);
        }
    }

    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        chunks = null;
    }

    /**
     * One chunk per bar that fits the width: the loudest byte of its slice, scaled to 0..1.
     */
    private float[] buildChunks() {
        int count = (int) (getWidth() / (chunkWidth + chunkSpacing));
        float[] result = new float[Math.max(count, 0)];
        if (count == 0 || rawData.length == 0) {
            return result;
        }
        for (int i = 0; i < count; i++) {
            int from = (int) ((long) rawData.length * i / count);
            int to = Math.max(from + 1, (int) ((long) rawData.length * (i + 1) / count));
            int max = 0;
            for (int j = from; j < to && j < rawData.length; j++) {
                max = Math.max(max, Math.abs((int) rawData[j]));
            }
            result[i] = max / 128f;
        }
        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (chunks == null) {
            chunks = buildChunks();
        }
        float maxHeight = chunkHeight > 0 ? Math.min(chunkHeight, getHeight()) : getHeight();
        float centerY = getHeight() / 2f;
        int played = (int) (chunks.length * progress / 100);
        for (int i = 0; i < chunks.length; i++) {
            float height = Math.max(minChunkHeight, chunks[i] * maxHeight);
            float left = i * (chunkWidth + chunkSpacing);
            paint.setColor(waveColor);
            paint.setAlpha(i < played ? 255 : 90);
            canvas.drawRoundRect(left, centerY - height / 2, left + chunkWidth, centerY + height / 2,
                    chunkRadius, chunkRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touched = Math.max(0, Math.min(100, event.getX() * 100 / Math.max(1, getWidth())));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (onProgressListener != null) {
                    onProgressListener.onStartTracking(progress);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                progress = touched;
                invalidate();
                if (onProgressListener != null) {
                    onProgressListener.onProgressChanged(progress, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                progress = touched;
                invalidate();
                if (onProgressListener != null) {
                    onProgressListener.onProgressChanged(progress, true);
                    onProgressListener.onStopTracking(progress);
                }
                break;
        }
        return true;
    }
}
