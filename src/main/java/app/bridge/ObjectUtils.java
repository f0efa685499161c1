package app.bridge;

/**
 * Helper functions with objects.
 */
public final class ObjectUtils 
{

  /**
   * Helper function to compare two objects avoiding NullPointerExceptions
   * @param previousItem First object
   * @param currentItem Second object
   * @return True if both objects are equal
   */
  public static boolean objectsEqual(Object previousItem, Object currentItem)
  {
    // Identity first, so two nulls are equal; a null first argument against a non-null second is
    // never equal.
    return ( previousItem == currentItem ) || // This check will pass if both are null
            ( previousItem != null &&
              previousItem.equals(currentItem) ); // Check when items are not null
  }

}
