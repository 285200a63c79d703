/*
 * Supplies in-memory bytes with a content type as a JavaMail DataSource; it can be read any number
 * of times but never written.
 */
package com.meltatra.im.server;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.activation.DataSource;

/**
 * A read-only mail part content held in memory.
 */
class ByteArrayDataSource implements DataSource {

    private byte[] _data;
    private String _type;

    ByteArrayDataSource(byte[] data, String type) {
        // The caller's array is kept without a copy, so later changes to it show in what is read.
        _data = data;
        _type = type;
    }

    /**
     * The text encoded in charset; the content type names the charset.
     */
    ByteArrayDataSource(String text, String type, String charset) {
        // Charset.forName throws for an unknown or illegal charset name; the same name goes into
        // the content type, e.g. "text/plain; charset=UTF-8".
        _data = text.getBytes(Charset.forName(charset));
        _type = type + "; charset=" + charset;
    }

    public InputStream getInputStream() {
        // Each call opens a new stream at the first byte, so repeated reads all see the whole
        // content.
        return new ByteArrayInputStream(_data);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("read-only data source");
    }

    public String getContentType() {
        return _type;
    }

    public String getName() {
        return "ByteArrayDataSource";
    }
}
