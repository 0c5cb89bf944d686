/*
 * Hands each byte, array slice and flush of a servlet's output straight to the stream given at
 * construction.
 */
package org.telteria.seagragon;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * ServletOutputStream that writes to the caller's stream.
 */
public class ImitationServletOutputStream extends ServletOutputStream {
    private OutputStream out;

    public ImitationServletOutputStream (OutputStream out) {
        this.out = out;
    }

    public void write (int b) throws IOException {
        out.write (b);
    }

    /**
     * Passes arrays in one call instead of the byte-by-byte loop ServletOutputStream inherits from
     * OutputStream.
     */
    public void write (byte[] b, int off, int len) throws IOException {
        out.write (b, off, len);
    }

    public void flush () throws IOException {
        out.flush ();
    }
}
