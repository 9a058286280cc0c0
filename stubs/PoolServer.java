// A STAND-IN for the game's server (www.poolserver.example), which can't be had here. It answers the
// five pages that Internet calls, line by line as Internet parses them, and keeps real state: a fresh
// code per game, who hosted and who joined, and a queue of shots for each receiver.
// Start: java stubs/PoolServer.java [port]   (port 80 by default; stubs/hosts points the name here)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class PoolServer {
	static class Game {
		String host, guest;
		int hostPlayer;
		Map<String, Queue<String>> shots = new HashMap<>();
	}

	static final Map<String, Game> games = new HashMap<>();
	static int lastCode = 4000;

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 80), 0);
		server.createContext("/", exchange -> {
			Map<String, String> q = new HashMap<>();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
			String body;
			synchronized (games) {
				body = answer(exchange.getRequestURI().getPath(), q);
			}
			System.out.println(exchange.getRequestURI() + " -> " + (body == null ? "404" : body.replace("\n", "|")));
			byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("pool server stand-in on port " + server.getAddress().getPort());
	}

	static String answer(String path, Map<String, String> q) {
		String aid = q.getOrDefault("aid", "");
		Game game = games.get(q.get("gn"));
		switch (path) {
		case "/newgame.php":
			game = new Game();
			game.host = aid;
			game.hostPlayer = Integer.parseInt(q.getOrDefault("mOnPlayer", "1"));
			String code = "" + (++lastCode);
			games.put(code, game);
			return "ok\ngamecode\n" + code + "\n";
		case "/joingame.php":
			// a game that exists, is not one's own, and has no other guest: line 1 is the joiner's player
			if (game == null || aid.equals(game.host) || game.guest != null && !game.guest.equals(aid))
				return "0\nendfile\n";
			game.guest = aid;
			return "1\n" + (3 - game.hostPlayer) + "\nendfile\n";
		case "/checkopponent.php":
			// a game it does not know (it was restarted since): an empty page
			return game == null ? "" : game.guest != null ? "1\n" : "0\n";
		case "/sendshot.php":
			if (game == null || game.guest == null)
				return "0\n";
			String to = aid.equals(game.host) ? game.guest : game.host;
			game.shots.computeIfAbsent(to, k -> new ArrayDeque<>()).add(String.join("\n", "0", q.get("mBackspin"),
					q.get("ballDX"), q.get("ballDY"), q.get("ballX"), q.get("ballY")));
			return "1\n";
		case "/checkforshot.php":
			Queue<String> queue = game == null ? null : game.shots.get(aid);
			String shot = queue == null ? null : queue.poll();
			return (shot == null ? "none" : shot) + "\nendfile\n";
		}
		return null;
	}
}
