package g3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;


/**
 * Stand-in for the HTML-to-bitmap renderer (no web view is used): the content's HTML is laid out
 * as styled text with Android's Html and StaticLayout, drawn black on white at the given width,
 * and every pixel is then set to black or white by comparing its brightness with threshold.
 */
public final class b_2 {
    private final Context context;
    private final u_2 content;
    private final int width;
    private final int threshold;

    public b_2(Context context, u_2 content, int width, int threshold) {
        this.context = context;
        this.content = content;
        this.width = width;
        this.threshold = threshold;
    }

    public final Bitmap e() {
        CharSequence text = Html.fromHtml(content.t);
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(24f);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int height = Math.max(1, layout.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        layout.draw(canvas);

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
            pixels[i] = luminance < threshold ? Color.BLACK : Color.WHITE;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
