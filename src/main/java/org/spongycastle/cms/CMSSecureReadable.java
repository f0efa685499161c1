/*
 * Source of content bytes that the CMS recipient classes read through getInputStream.
 */
package org.spongycastle.cms;

import java.io.FileNotFoundException;
import java.io.InputStream;

interface CMSSecureReadable {
    InputStream getInputStream() throws FileNotFoundException;
}
