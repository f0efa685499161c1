/*
 * A text span that measures and draws text in a typeface loaded from the app's assets under
 * fonts/, with subpixel text rendering switched on. Loaded typefaces are shared across all
 * instances through a static cache keyed by font name, so later spans for the same font skip the
 * asset load.
 */
package app.text;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import android.util.LruCache;

public class TypefaceSpan extends MetricAffectingSpan {

  private Typeface typeface;
  /**
   * Holds up to 12 typefaces; past that the least recently used one is evicted and reloaded on
   * next use.
   */
  private static LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

  public TypefaceSpan(Context context, String fontName) {
    typeface = typefaceCache.get(fontName);

    if (typeface == null) {
      typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                                          String.format("fonts/%s", fontName));

      // Cache the loaded Typeface.
      typefaceCache.put(fontName, typeface);
    }
  }

  @Override
  public void updateMeasureState(TextPaint p) {
    p.setTypeface(typeface);

    p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }

  @Override
  public void updateDrawState(TextPaint tp) {
    tp.setTypeface(typeface);

    tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
  }
}
