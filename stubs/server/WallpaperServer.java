/*
 * Stand-in for the maker's wallpaper, log and version servers, which cannot be had here.
 * Run: java stubs/server/WallpaperServer.java PORT DIR
 * It serves what DIR holds, on 127.0.0.1:
 *   DIR/<group>/name                  the group's name; DIR/<group>/<n>.jpg and <n>_s.jpg its images
 *   GET  /Dwallpaper/?type=all        the listing: rows id_name_n1,n2,... joined by '&', then the marker Qeek
 *   GET  /Dwallpaper/<group>/<width>/<file>   that image, 404 when absent
 *   POST /log                          appends the decoded post to DIR/log.txt
 *   GET  /version?pkg=...              DIR/version.txt (versionCode, then the download address), 404 when absent
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class WallpaperServer {
	static File dir;

	public static void main(String[] args) throws IOException {
		dir = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/Dwallpaper/", WallpaperServer::wallpaper);
		server.createContext("/log", WallpaperServer::log);
		server.createContext("/version", ex -> file(ex, new File(dir, "version.txt")));
		server.start();
		System.out.println("WallpaperServer: " + dir + " on 127.0.0.1:" + args[0]);
	}

	static void wallpaper(HttpExchange ex) throws IOException {
		String[] parts = ex.getRequestURI().getPath().substring("/Dwallpaper/".length()).split("/");
		if (parts.length == 3) {
			file(ex, new File(new File(dir, parts[0]), parts[2]));
			return;
		}
		List<String> rows = new ArrayList<>();
		File[] groups = dir.listFiles(f -> f.isDirectory() && f.getName().matches("-?\\d+"));
		Arrays.sort(groups, Comparator.comparingInt(f -> Integer.parseInt(f.getName())));
		for (File g : groups) {
			String[] names = g.list((d, n) -> n.matches("\\d+\\.jpg"));
			Integer[] ids = Arrays.stream(names).map(n -> Integer.valueOf(n.substring(0, n.indexOf('.'))))
					.sorted().toArray(Integer[]::new);
			String name = Files.readString(new File(g, "name").toPath(), StandardCharsets.UTF_8).trim();
			rows.add(g.getName() + "_" + name + "_" + String.join(",", Arrays.stream(ids).map(String::valueOf).toArray(String[]::new)));
		}
		rows.add("Qeek");
		send(ex, 200, String.join("&", rows).getBytes(StandardCharsets.UTF_8));
	}

	static void log(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Files.writeString(new File(dir, "log.txt").toPath(), URLDecoder.decode(body, StandardCharsets.UTF_8) + "\n",
				StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		send(ex, 200, "ok".getBytes(StandardCharsets.UTF_8));
	}

	static void file(HttpExchange ex, File f) throws IOException {
		if (f.isFile()) {
			send(ex, 200, Files.readAllBytes(f.toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
