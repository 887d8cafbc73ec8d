/*
 * Contract for reading an InputStream's whole contents into a String, which may throw IOException.
 */
package com.htc.store.sdk.utils.http;

import java.io.IOException;
import java.io.InputStream;

interface StreamConverter {

    String convert(InputStream is) throws IOException;
}
