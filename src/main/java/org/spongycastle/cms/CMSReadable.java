/*
 * Gives CMS processing classes their content as an InputStream.
 */
package org.spongycastle.cms;

import java.io.FileNotFoundException;
import java.io.InputStream;

interface CMSReadable {

    InputStream getInputStream() throws FileNotFoundException;
}
