/*
 * Checks the progress events a ProgressWrapper sends while a three-byte source is read, by
 * recording each listener call as a string and comparing the whole list in order. Together the
 * expected lists show that each new stream starts its count at zero and that closing announces a
 * finish.
 */
package com.evnenia.youTube;

import com.google.gdata.data.media.MediaByteArraySource;
import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ProgressWrapperTest {
	/**
	 * Records what the listener hears: "start", "done/total" and "finish".
	 */
	private static class Recorder implements ProgressWrapper.ProgressListener {
		private final List<String> events = new ArrayList<String>();
		public void progressStart() {
			events.add("start");
		}
		public void progressUpdate(long totalBytes, long doneBytes) {
			// Done comes first, so "1/3" means one of three bytes read.
			events.add(doneBytes+"/"+totalBytes);
		}
		public void progressFinish() {
			events.add("finish");
		}
	}

	private static ProgressWrapper wrapABC(Recorder recorder) {
		ProgressWrapper wrapper = new ProgressWrapper(new MediaByteArraySource("abc".getBytes(), "text/plain"));
		wrapper.addListener(recorder);
		return wrapper;
	}

	@Test
	public void singleByteReadsCountOneEachAndEndAddsNothing() throws IOException {
		Recorder recorder = new Recorder();
		InputStream in = wrapABC(recorder).getInputStream();
		assertEquals('a', in.read());
		assertEquals('b', in.read());
		assertEquals('c', in.read());
		assertEquals(-1, in.read());
		// The read that hits the end gives -1 yet still reports, repeating 3/3 with no change in
		// count.
		assertEquals(List.of("start", "1/3", "2/3", "3/3", "3/3"), recorder.events);
	}

	@Test
	public void eachStreamStartsAtZeroAndCloseFinishes() throws IOException {
		Recorder recorder = new Recorder();
		ProgressWrapper wrapper = wrapABC(recorder);
		InputStream in = wrapper.getInputStream();
		assertEquals(3, in.read(new byte[8], 0, 8));
		assertEquals(-1, in.read(new byte[8], 0, 8));
		in.close();
		in = wrapper.getInputStream();
		// skip on the second stream reports 3/3 and not 6/3, so the count did not carry over from
		// the first stream.
		assertEquals(3, in.skip(10));
		assertEquals(List.of("start", "3/3", "3/3", "finish", "start", "3/3"), recorder.events);
	}

	@Test
	public void listenerAddedTwiceIsHeardOnce() throws IOException {
		Recorder recorder = new Recorder();
		ProgressWrapper wrapper = wrapABC(recorder);
		wrapper.addListener(recorder);
		wrapper.getInputStream().read(new byte[1]);
		assertEquals(List.of("start", "1/3"), recorder.events);
	}
}
