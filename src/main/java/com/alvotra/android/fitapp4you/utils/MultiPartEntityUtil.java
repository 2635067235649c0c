/*
 * Wraps the output stream during writeTo so every byte of the multipart body is counted, and
 * passes the running total to the listener. A fresh wrapper per writeTo call restarts the count at
 * zero.
 */
package com.alvotra.android.fitapp4you.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes of the body it has written so far.
 */
public class MultiPartEntityUtil extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public MultiPartEntityUtil(HttpMultipartMode mode, ProgressListener listener) {
		super(mode);
		mListener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			private long mTransferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// Writing straight to out skips FilterOutputStream's byte-by-byte loop, which
				// would call write(int) and count each byte twice. Writing 4096 bytes and then 100
				// reports 4096, then 4196.
				out.write(b, off, len);
				mTransferred += len;
				mListener.transferred(mTransferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mListener.transferred(++mTransferred);
			}
		});
	}
}
