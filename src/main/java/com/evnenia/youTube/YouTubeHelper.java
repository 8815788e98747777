/*
 * Command-line tool that signs in to YouTube through the GData client, uploads a video file with
 * its title, description, category, privacy flag and tags, and prints a watch link. main either
 * lists the fixed category codes or takes eight or more arguments, sets the credentials and then
 * calls upload. Any exception goes to handleException, which prints it and exits with a code
 * chosen by its type. upload checks its inputs, builds the entry metadata and wraps the file in a
 * ProgressWrapper feeding a ConsoleProgress bar. It then tries a chunked insert and falls back to
 * a single request.
 */
package com.evnenia.youTube;

import com.google.gdata.client.Service;
import com.google.gdata.client.youtube.YouTubeService;
import com.google.gdata.data.Extension;
import com.google.gdata.data.ExtensionPoint;
import com.google.gdata.data.ExtensionVisitor;
import com.google.gdata.data.introspection.Categories;
import com.google.gdata.data.introspection.ServiceDocument;
import com.google.gdata.data.media.MediaFileSource;
import com.google.gdata.data.media.mediarss.MediaDescription;
import com.google.gdata.data.media.mediarss.MediaKeywords;
import com.google.gdata.data.media.mediarss.MediaTitle;
import com.google.gdata.data.youtube.VideoEntry;
import com.google.gdata.data.youtube.YouTubeMediaGroup;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.Namespaces;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.XmlParser;
import com.google.gdata.util.common.xml.XmlNamespace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

public class YouTubeHelper {
	private final static String USAGE_STRING = "Usage:\n\tjava -jar YouTubeHelper.jar yourName@gmail.com \"your password\" \"videoFileName\" \"Title\" \"Description\" \"Category\" <private or shared> Tag1 ... TagN\n"+
			"\tjava -jar YouTubeHelper.jar -cat[egories]";

	// The system properties youtube.uploadUrl and youtube.authUrl point the upload and the sign-in at
	// another server.
	private final static String UPLOAD_URL = System.getProperty("youtube.uploadUrl", "http://uploads.gdata.youtube.com/feeds/api/users/default/uploads");
	private final static String AUTH_URL = System.getProperty("youtube.authUrl", "https://www.google.com/youtube");
	private final static String APP_NAME = "YOUR_APP_NAME";
	private final static String DEVELOPER_KEY = "YOUR_DEVELOPER_KEY";
	/**
	 * Upper bound on one upload chunk, 1 MiB.
	 */
	private final static int CHUNKED_BUFFER_SIZE = 1024*1024; // 1Mb

	private final YouTubeService service;
	public YouTubeHelper(String applicationName, String developerId) {
		try {
			// A malformed youtube.authUrl value surfaces here as IllegalArgumentException, which
			// handleException maps to exit code 4.
			this.service = new YouTubeService(applicationName, developerId, new URL(AUTH_URL)) {};
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void main(String[] args) {
		try {
			// The category flag is recognised only as the sole argument; the first column printed
			// is the short code that upload passes to setYouTubeCategory.
			if (args.length == 1 && (args[0].equals("-cat")||args[0].equals("-categories"))) {
				String[][] cats = new YouTubeHelper(APP_NAME, DEVELOPER_KEY).getCategories();
				for (String[] cat: cats) {
					System.out.println(cat[0]);
				}
				System.exit(0);
			}
			// Expected order: account, password, file, title, description, category, privacy word,
			// then at least one tag from index 7.
			if (args.length < 8) {
				System.out.println(USAGE_STRING);
				System.exit(-1);
			}
			YouTubeHelper you = new YouTubeHelper(APP_NAME, DEVELOPER_KEY);
			you.setUserCredentials(args[0], args[1]);
			// Only the exact word "shared" makes the video public; "private", "Shared" or any
			// other value marks it private.
			VideoEntry v = you.upload(args[2], args[3], args[4], args[5], args[6].equals("shared"), Arrays.asList(args).subList(7, args.length));
			// The video id is whatever follows the last colon of the entry id, e.g. an id ending
			// ":abc123" gives watch?v=abc123. With no colon, lastIndexOf returns -1 and the whole
			// id is used.
			String fullId = v.getId();
			System.out.println();
			System.out.println("http://www.youtube.com/watch?v="+fullId.substring(fullId.lastIndexOf(':')+1));
		} catch (Exception e) {
			handleException(e);
		}
	}
	private static void handleException(Throwable ex) {
		int exitCode;
		// Exit codes are 1 for I/O errors, 2 for other sign-in failures, 3 for other service
		// errors, 4 for bad arguments and 250 for anything else. A sign-in failure caused by I/O
		// counts as I/O, and its cause is the one reported. The authentication check must stay
		// ahead of the ServiceException branch because it is a subclass of it.
		if (ex instanceof IOException) {
			exitCode = 1;
		} else if (ex instanceof AuthenticationException) {
			if (ex.getCause() instanceof IOException) {
				exitCode = 1;
				ex = ex.getCause();
			} else
				exitCode = 2;
		} else if (ex instanceof ServiceException) {
			exitCode = 3;
		} else if (ex instanceof IllegalArgumentException) {
			exitCode = 4;
		} else {
			exitCode = 250;
		}
		System.out.println();
		System.out.print("Error: "+ex.getMessage()+" ("+ex.getClass().getSimpleName()+")");
		System.out.println();
		// Standard output is flushed before the stack trace goes to standard error, so that on a
		// shared console the error line tends to come first.
		System.out.flush();
		Thread.yield();
		ex.printStackTrace();
		System.exit(exitCode);
	}

	public void setUserCredentials(String username, String password) throws AuthenticationException {
		service.setUserCredentials(username, password);
	}
	public VideoEntry upload(String filename, String title, String description, String category, boolean shared, Collection<String> tags) throws ServiceException, IOException {
		if (filename==null) {
			throw new IllegalArgumentException("File not specified");
		}
		if (title==null) {
			throw new IllegalArgumentException("Title not specified");
		}
		if (description==null) {
			throw new IllegalArgumentException("Description not specified");
		}
		if (category==null) {
			throw new IllegalArgumentException("Category not specified");
		}
		// An empty tag list is rejected, but the string checks above reject only null, so empty
		// strings pass.
		if (tags.size() ==0) {
			throw new IllegalArgumentException("No tags specified");
		}

		File videoFile = new File(filename);
		// The file must exist, be a regular file and be readable; this is checked before any
		// network call.
		if (!(videoFile.exists()&&videoFile.isFile()&&videoFile.canRead())) {
			throw new IllegalArgumentException("File '"+filename+"' must be an existing reabable file in order to upload to YouTube!");
		}

		// create a new VideoEntry
		VideoEntry newEntry = new VideoEntry();

		// create a new media group with a category and a video title
		YouTubeMediaGroup mg = newEntry.getOrCreateMediaGroup();
		mg.setYouTubeCategory(category);
		mg.setPrivate(!shared);
		mg.setTitle(new MediaTitle());
		mg.getTitle().setPlainTextContent(title);
		mg.setKeywords(new MediaKeywords());
		mg.getKeywords().addKeywords(tags);
		mg.setDescription(new MediaDescription());
		mg.getDescription().setPlainTextContent(description);

		ProgressWrapper msWrapper = new ProgressWrapper(new MediaFileSource(videoFile, null));
		ConsoleProgress listener = new ConsoleProgress('*');
		msWrapper.addListener(listener);
		newEntry.setMediaSource(msWrapper);

		// insert the entry into YouTube and return the resulting entry
		VideoEntry res;
		try {
			// spread on 3 http calls
			int chunk_size = (int)(videoFile.length()/3);
			if (chunk_size>CHUNKED_BUFFER_SIZE) chunk_size = CHUNKED_BUFFER_SIZE;
			service.setChunkedMediaUpload(chunk_size);
			res = service.insert(new URL(UPLOAD_URL), newEntry);
		} catch (Exception e) {
			// retry without chunking
			service.setChunkedMediaUpload(-1);
			listener.setProgressChar('+'); // marks progress of the retry
			res = service.insert(new URL(UPLOAD_URL), newEntry);
		}
		// The listener's finish does nothing, so the bar stays at the last percentage reported.
		listener.progressFinish();

		return res;
	}
	/**
	 * Fixed pairs of category code and display label; no network call is made despite the declared
	 * exceptions.
	 */
	public String[][] getCategories() throws IOException, ServiceException {
		return new String[][]{{"Autos", "Autos & Vehicles"}, {"Film", "Film & Animation"}, {"Music","Music"}, {"Animals", "Pets & Animals"}, {"Sports", "Sports"}, {"Travel", "Travel & Events"}, {"Games", "Gaming"}, {"Comedy","Comedy"}, {"People", "People & Blogs"}, {"News", "News & Politics"}, {"Entertainment", "Entertainment"}, {"Education", "Education"}, {"Howto", "Howto & Style"}, {"Tech", "Science & Technology"}};
	}

	private static void getCategories2(YouTubeService srv) throws IOException, ServiceException {
		// The language and country come from the default locale, e.g. "en-US".
		String catUrl = "http://gdata.youtube.com/schemas/2007/categories.cat?hl="+Locale.getDefault().getLanguage()+"-"+ Locale.getDefault().getCountry();
		ServiceDocument x = srv.introspect(new URL(catUrl), ServiceDocument.class);
		x.visit(new ExtensionVisitor() {
			public boolean visit(ExtensionPoint parent, Extension extension) throws ExtensionVisitor.StoppedException {
				System.out.println("YouTube.visit()");
				System.out.println("\tparent = " + parent);
				System.out.println("\textension = " + extension);
				// Returning true lets the visit continue through every extension.
				return true;
			}

			public void visitComplete(ExtensionPoint target) throws ExtensionVisitor.StoppedException {
				System.out.println("YouTube.visitComplete()");
				System.out.println("\ttarget = " + target);
			}
		}, null);
		System.out.println("x = " + x);
	}

	private void getCategories1(YouTubeService srv) throws IOException, ServiceException {
		InputStream response = null;
		try {
			// This request uses a fixed Russian locale rather than the default one.
			Service.GDataRequest request = srv.createRequest(Service.GDataRequest.RequestType.QUERY, new URL("http://gdata.youtube.com/schemas/2007/categories.cat?hl=ru-RU"), null);
			request.execute();
			response = request.getResponseStream();

			Categories categories = new Categories();
			XmlParser xmlParser = new XmlParser();
			XmlParser.ElementHandler handler = categories.getHandler(srv.getExtensionProfile(), 
					null, 
					null, null);

			// The response is parsed as a root element "categories" in the Atom Publishing
			// namespace.
			xmlParser.parse(response,
					handler, 
					atomPubNs.getUri(), 
					"categories");

			System.out.println("categories = " + categories);
		} finally {
			if (response != null)
				response.close();
		}
	}
	/**
	 * As a field initializer, this is set before the constructor body runs, so every method can
	 * use it.
	 */
	private XmlNamespace atomPubNs = Namespaces.getAtomPubNs();


	/**
	 * Prints one character per percentage point of the upload; done counts the characters printed
	 * and drops only through reset.
	 */
	private class ConsoleProgress implements ProgressWrapper.ProgressListener {
		private int done = 0;
		private char progressChar;
		private ConsoleProgress(char progressChar) {
			this.progressChar = progressChar;
		}
		public void reset() {
			done = 0;
		}
		public void progressStart() {
		}
		private void setDone(int i) {
			// The cap keeps one bar to at most 100 characters, even if more bytes are read than
			// the reported length.
			if (i>100) i = 100;
			while (done<i) {
				System.out.print(progressChar);
				System.out.flush();
				done++;
			}
		}
		public void progressUpdate(long totalBytes, long doneBytes) {
			// Example: 250 of 1000 bytes gives 0.25, then 25, so characters print until 25 are
			// shown. A zero or negative total prints nothing: 0/0 is NaN, which rounds to 0; a
			// positive count over 0 rounds to Long.MAX_VALUE, which casts to -1; and a negative
			// total gives a negative percentage.
			double x = ((double)doneBytes)/totalBytes;
			setDone((int)Math.round(x*100));
		}
		public void progressFinish() {
		}
		public void complete() {
			setDone(100);
		}
		public void setProgressChar(char progressChar) {
			this.progressChar = progressChar;
		}
	}

}
