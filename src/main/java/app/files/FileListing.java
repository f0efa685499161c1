/*
 * Forwards all four arguments unchanged to the inherited scan and returns its list, propagating
 * any IOException.
 */
package app.files;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/** Build file listing. */
public final class FileListing extends FileScanBase {
  public static List listMatchingFiles(
      Path path, String fileName, int id, Object status) throws IOException {
    return scan(path, fileName, id, status);
  }
}
