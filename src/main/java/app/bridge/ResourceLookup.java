package app.bridge;

import android.content.Context;
import android.text.TextUtils;

import app.common.Preconditions;

/** Reads string from resources. */
public final class ResourceLookup
{

  /**
   * Looks for value in values array using keys array. Values and keys can be null or any other value.
   *
   * @param value Value to lookup
   * @param keys Accepted values for a lookup
   * @param values Replacement value if a key is found
   * @return Corresponding value, or null if the key was not found
   */
  public static String lookupPairedValue(String value, String[] keys, String[] values)
  {
    // Both arrays must be non-null; only the value itself may be null.
    Preconditions.checkNotNull(keys);
    Preconditions.checkNotNull(values);

    // Extra entries in the longer array are never read, so keys {"a","b"} with values {"x"} never
    // match "b".
    int length = Math.min(keys.length, values.length);

    for (int i=0; i < length; ++i)
    {
      String key = keys[i];

      // Include cases where both key and value are null.
      boolean equal = ( value == null && key == null ) ||
                      ( value != null && value.equals(key) );

      // If key found then return associated value
      if (equal)
      {
        // The first matching key wins when keys contain duplicates.
        return values[i];
      }
    }

    // Key was not in accepted values array
    return null;
  }

  /**
   * Falls back to the default app id only when googleAppId is null or empty.
   */
  public static String getGoogleAppId(Context context, String packageName, String googleAppId)
  {
    Preconditions.checkNotNull(context);

    String resolveGoogleAppId = googleAppId;
    if (TextUtils.isEmpty(resolveGoogleAppId))
    {
      resolveGoogleAppId = ResourceStrings.getDefaultAppId(context);
    }

    // The resolved id is passed as the default for the "google_app_id" resource lookup.
    return ResourceStrings.getString("google_app_id", context.getResources(), resolveGoogleAppId);
  }

}
