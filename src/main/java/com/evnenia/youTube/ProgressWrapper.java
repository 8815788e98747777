/*
 * Wraps a GData MediaSource so that reading its content reports progress to registered listeners,
 * while metadata and output calls go straight to the wrapped source. Each getInputStream call
 * builds a fresh ProgressIS around the wrapped stream. That stream signals start when it is
 * created, sends an update with the running byte count after each read or skip, and signals finish
 * on close. All streams and both registration methods share one listener set, and add and remove
 * lock on that set.
 */
package com.evnenia.youTube;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.media.MediaSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashSet;

public class ProgressWrapper implements MediaSource {
	private char progressChar;
	MediaSource impl;
	/**
	 * A HashSet, so registering the same listener twice keeps one entry and it is notified once
	 * per event.
	 */
	private final Collection<ProgressListener> listeners  = new HashSet<ProgressListener>();
	public void addListener(ProgressListener listener) {
		if (listener==null) return;
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	public boolean removeListener(ProgressListener listener) {
		// Null is treated as already absent, so true is returned without touching the set.
		if (listener==null) return true;
		synchronized(listeners) {
			return listeners.remove(listener);
		}
	}
	public ProgressWrapper(MediaSource impl) {
		this.impl = impl;
	}
	public long getContentLength() {
		return impl.getContentLength();
	}
	public DateTime getLastModified() {
		return impl.getLastModified();
	}
	public String getEtag() {
		return impl.getEtag();
	}
	public InputStream getInputStream() throws IOException {
		// The content length is read once here and stays fixed for this stream's life; listeners
		// receive it as totalBytes.
		return new ProgressIS(impl.getInputStream(), impl.getContentLength());
	}
	public OutputStream getOutputStream() throws IOException {
		return impl.getOutputStream();
	}
	public String getContentType() {
		return impl.getContentType();
	}
	public String getName() {
		return impl.getName();
	}
	public interface ProgressListener extends EventListener {
		public void progressStart();
		public void progressUpdate(long totalBytes, long doneBytes);
		public void progressFinish();
	}

	private	class ProgressIS extends InputStream {
		private final InputStream is;
		private final long totalBytes;
		private long doneBytes;
		public ProgressIS(InputStream inputStream, long totalBytes) {
			this.is = inputStream;
			this.totalBytes = totalBytes;
			// Start fires on construction, before any byte has been read.
			progressStart();
		}
		private void progressStart() {
			for (ProgressListener listener: listeners) {
				listener.progressStart();
			}
		}

		private long progressUpdate(long bytesRead) {
			// A negative result such as -1 at end of stream adds nothing but still notifies
			// listeners with the unchanged count, and the raw result is returned to the caller.
			// Example: reads returning 4096, 4096, -1 send updates of 4096, 8192, 8192.
			if (bytesRead>=0) doneBytes+=bytesRead;
			for (ProgressListener listener: listeners) {
				listener.progressUpdate(totalBytes, doneBytes);
			}
			return bytesRead;
		}
		private void progressFinish() {
			for (ProgressListener listener: listeners) {
				listener.progressFinish();
			}
		}

	/// InputStream implementation
		@Override
		public int read() throws IOException {
			int b = is.read();
			// A single-byte read counts as one byte, and -1 is passed through so end of stream
			// adds nothing.
			progressUpdate(b<0 ? b : 1);
			return b;
		}

		@Override
		public int read(byte[] b) throws IOException {
			return (int)progressUpdate(is.read(b));
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return (int)progressUpdate(is.read(b, off, len));
		}

		@Override
		public long skip(long n) throws IOException {
			// Skipped bytes count as done, the same as bytes read.
			return progressUpdate(is.skip(n));
		}

		@Override
		public int available() throws IOException {
			return is.available();
		}

		@Override
		public void close() throws IOException {
			is.close();
			// Finish fires only after the wrapped stream closes; if that close throws, listeners
			// get no finish.
			progressFinish();
		}

		@Override
		public void mark(int readlimit) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void reset() throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean markSupported() {
			return false;
		}
	}
}
