// Stand-in for the app's backend API, which can't be reached from here. Run: java stubs/ApiServer.java [port] [data-folder]
// GET /p answers the file data-folder/p, or data-folder/p.json, else 404.
// POST /api/checkin/{appID} records each multipart check-in under data-folder/checkins/N/: its text
// fields in fields.properties and each file part under the part's name; it answers 200.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

	private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"[^\"]*\")?");

	private static Path data;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		data = Paths.get(args.length > 1 ? args[1] : "stubs/data").toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ApiServer::handle);
		server.start();
		System.out.println("stand-in API on http://localhost:" + port + "/ serving " + data);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestMethod().equals("POST") && path.startsWith("/api/checkin/")) {
			record(exchange);
			answer(exchange, 200, "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Path file = data.resolve(path.substring(1)).normalize();
		if (!Files.isRegularFile(file)) {
			file = Paths.get(file + ".json");
		}
		if (exchange.getRequestMethod().equals("GET") && file.startsWith(data) && Files.isRegularFile(file)) {
			answer(exchange, 200, Files.readAllBytes(file));
		} else {
			answer(exchange, 404, new byte[0]);
		}
	}

	/** Splits the multipart body at its boundary; bytes are read as ISO-8859-1 so that files keep them. */
	private static synchronized void record(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int number = 1;
		while (Files.exists(data.resolve("checkins/" + number))) {
			number++;
		}
		Path folder = Files.createDirectories(data.resolve("checkins/" + number));
		Properties fields = new Properties();
		for (String part : body.split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part.substring(0, Math.max(headerEnd, 0)));
			if (headerEnd < 0 || !name.find()) {
				continue;
			}
			String value = part.substring(headerEnd + 4, part.length() - 2);
			if (name.group(2) == null) {
				fields.setProperty(name.group(1), value);
			} else {
				Files.write(folder.resolve(name.group(1)), value.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		try (Writer out = Files.newBufferedWriter(folder.resolve("fields.properties"))) {
			fields.store(out, null);
		}
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
