/*
 * Wraps the output stream given to writeTo in a counting stream. After every write, the listener
 * is told the running byte total, on the thread doing the writing.
 */
package com.caltefen.sharlibs;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A MultipartEntity that reports, after each write, how many bytes of the request body (part
 * headers included) have been written so far.
 */
public class CountingMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener m_listener;

    public CountingMultipartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        m_listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Each call makes a new counting stream, so a second writeTo, such as a retry, counts
        // again from zero.
        super.writeTo(new CountingOutputStream(outstream, m_listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener m_listener;
        private long m_transferred;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            m_listener = listener;
        }

        /**
         * Without this override FilterOutputStream would write arrays one byte at a time through
         * write(int); write(byte[]) also ends up here.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            m_transferred += len;
            // The listener is called without a null check, so the entity must be given one.
            m_listener.transferred(m_transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            m_transferred++;
            m_listener.transferred(m_transferred);
        }
    }
}
