// Stand-in for YouTube's retired services, which this tool can no longer reach: the ClientLogin sign-in
// and the upload feed. It signs in the one account given at its start and keeps each upload in a folder.
// It is not YouTube and serves nothing else.
//
// Run with the JDK alone: java stubs/YouTubeStandIn.java <port> <folder> <email> <password>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class YouTubeStandIn {
	private final static String ATOM_NS = "http://www.w3.org/2005/Atom";
	private final static String AUTH_PREFIX = "GoogleLogin auth=";

	public static void main(String[] args) throws IOException {
		Path folder = Files.createDirectories(Path.of(args[1]));
		String email = args[2], password = args[3];
		Set<String> tokens = ConcurrentHashMap.newKeySet();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

		server.createContext("/youtube/accounts/ClientLogin", exchange -> {
			Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only Email and Passwd are checked; the other fields Google's ClientLogin also took,
			// such as service and accountType, are ignored here.
			if (!email.equals(form.get("Email")) || !password.equals(form.get("Passwd"))) {
				reply(exchange, 403, "text/plain", "Error=BadAuthentication\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String token = newId(32);
			tokens.add(token);
			reply(exchange, 200, "text/plain", ("SID="+newId(32)+"\nLSID="+newId(32)+"\nAuth="+token+"\n").getBytes(StandardCharsets.UTF_8));
		});

		server.createContext("/feeds/api/users/default/uploads", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth==null || !auth.startsWith(AUTH_PREFIX) || !tokens.contains(auth.substring(AUTH_PREFIX.length()))) {
				reply(exchange, 401, "text/plain", "Unauthorized\n".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// multipart/related: the Atom entry first, then the video. ISO-8859-1 keeps every byte as it is.
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			String boundary = type.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
			String body = "\r\n"+new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			String[] parts = body.split(Pattern.quote("\r\n--"+boundary));
			byte[] entry = partContent(parts[1]);
			byte[] video = partContent(parts[2]);

			String id = newId(11);
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(entry));
				Element idElement = doc.createElementNS(ATOM_NS, "id");
				idElement.setTextContent("tag:youtube.com,2008:video:"+id);
				doc.getDocumentElement().appendChild(idElement);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
				Files.write(folder.resolve(id), video);
				Files.write(folder.resolve(id+".xml"), entry);
				// The reply is the posted entry with only an Atom id added, whereas YouTube
				// answered with a fuller entry that also held links and media details.
				reply(exchange, 201, "application/atom+xml; charset=UTF-8", out.toByteArray());
			} catch (Exception e) {
				reply(exchange, 400, "text/plain", (e.getMessage()+"\n").getBytes(StandardCharsets.UTF_8));
			}
		});

		server.start();
		System.out.println("Listening on port "+server.getAddress().getPort());
	}

	/**
	 * The bytes after a part's headers, up to the line break before the next boundary.
	 */
	private static byte[] partContent(String part) {
		return part.substring(part.indexOf("\r\n\r\n")+4).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair: body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq>0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq+1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String newId(int length) {
		return UUID.randomUUID().toString().replace("-", "").substring(0, length);
	}

	private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
