// Stand-in for the campus server, which can't be had here. Serves stubs/data/<name>.json with its
// last-modified time; records check-ins that name the event and the person (GET /checkins lists
// them). Listens on localhost at the app's serverUrl. Start from the project folder.
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.net.*;
import java.nio.file.*;
import java.text.SimpleDateFormat;
import java.util.*;

public class CampusServer {
	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		settings.load(new FileReader("src/main/assets/defaults.properties"));
		int port = URI.create(settings.getProperty("serverUrl")).getPort();
		List<String> checkins = Collections.synchronizedList(new ArrayList<>());
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", x -> {
			String name = x.getRequestURI().getPath().substring(1), body;
			Path file = Path.of("stubs/data", name + ".json");
			int code = 200;
			if (name.equals("checkin")) {
				String form = new String(x.getRequestBody().readAllBytes());
				if (form.matches("(.*&)?eventRef=[^&].*") && form.matches("(.*&)?personId=[^&].*")) {
					checkins.add(form);
					body = "recorded " + checkins.size();
				} else {
					code = 400;
					body = "eventRef and personId are required";
				}
			} else if (name.equals("checkins")) {
				body = String.join("\n", checkins);
			} else if (Files.isRegularFile(file)) {
				body = "{\"lastUpdated\":\"" + new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
						.format(Files.getLastModifiedTime(file).toMillis()) + "\",\"data\":" + Files.readString(file) + "}";
			} else {
				code = 404;
				body = "no such data: " + name;
			}
			byte[] bytes = body.getBytes();
			x.sendResponseHeaders(code, bytes.length);
			x.getResponseBody().write(bytes);
			x.close();
		});
		server.start();
	}
}
