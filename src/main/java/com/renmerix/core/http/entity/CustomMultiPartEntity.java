/*
 * Counts the bytes of the multipart body while it is written out: writeTo wraps the target stream
 * in a filter that forwards each write and then calls the listener with the running total. The
 * total restarts at 0 for each writeTo call, so writing the entity a second time reports from the
 * start again.
 */
package com.renmerix.core.http.entity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart body that reports to its listener how many bytes have been written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {

    private final ProgressListener listener;

    public CustomMultiPartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new FilterOutputStream(outstream) {
            private long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Writes the slice straight to out; FilterOutputStream's own version would call
                // write(int) once per byte, which would count each byte twice and call the
                // listener once per byte.
                out.write(b, off, len);
                transferred += len;
                // Called after the bytes reached the stream, so for a 100-byte body written as 60
                // then 40 bytes the listener gets 60 and then 100.
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                transferred++;
                listener.transferred(transferred);
            }
        });
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
