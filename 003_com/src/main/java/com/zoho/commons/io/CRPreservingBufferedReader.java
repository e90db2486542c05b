/*
 * Reads lines that end only at '\n', so a '\r' stays in the returned text, which lets quoted CSV
 * values keep it.
 */
package com.zoho.commons.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class CRPreservingBufferedReader extends BufferedReader {

    public CRPreservingBufferedReader(Reader in) {
        super(in);
    }

    public CRPreservingBufferedReader(Reader in, int sz) {
        super(in, sz);
    }

    @Override
    public String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int ch;
        // Null means end of stream only when nothing was read, so "\n" gives "" while "abc" at
        // stream end gives "abc".
        boolean hasAnyChar = false;
        while ((ch = super.read()) != -1) {
            hasAnyChar = true;
            if ((char) ch == '\n') {
                break; // stop at true line break
            }
            sb.append((char) ch);
        }
        if (!hasAnyChar) {
            return null; // EOF, same as BufferedReader
        }
        return sb.toString();
    }
}
