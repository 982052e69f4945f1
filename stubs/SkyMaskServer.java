/*
 * Serves /q_sky_mask on the local interface. A POST whose multipart "file" part is an image gets a
 * grayscale PNG mask, white where a pixel's mean channel exceeds 100 and blue beats red. The mask
 * is kept in a map under a random id, and the reply is a JSON status naming that id and a random
 * key. A GET on /q_sky_mask/id/key gets 404 if either is wrong, the same status on its first poll,
 * and the PNG with its processing time header on each later poll.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the sky-segmentation inference server, which can't be had here. It has no model:
 * the mask is white where a pixel of the photo looks like sky (bright and bluish), black elsewhere.
 * Run as: java stubs/SkyMaskServer.java PORT
 */
public final class SkyMaskServer {
	private static final class SkyTask {
		final String key = UUID.randomUUID().toString();
		final byte[] png;
		final long processingTimeMs;
		int polls;

		SkyTask(byte[] png, long processingTimeMs) {
			this.png = png;
			this.processingTimeMs = processingTimeMs;
		}
	}

	private static final Map<String, SkyTask> tasks = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/q_sky_mask", SkyMaskServer::handle);
		server.start();
		System.out.println("SkyMaskServer on http://127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		try (exchange) {
			if (exchange.getRequestMethod().equals("POST")) {
				upload(exchange);
				return;
			}
			String[] parts = exchange.getRequestURI().getPath().split("/");
			SkyTask task = parts.length == 4 ? tasks.get(parts[2]) : null;
			if (task == null || !task.key.equals(parts[3])) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			synchronized (task) {
				if (task.polls++ == 0) {
					sendStatus(exchange, parts[2], task.key);
					return;
				}
			}
			exchange.getResponseHeaders().set("X-Task-Processing-Time", String.valueOf(task.processingTimeMs));
			send(exchange, "image/png", task.png);
		}
	}

	private static void upload(HttpExchange exchange) throws java.io.IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] file = contentType == null ? null : filePart(body, contentType.replaceAll(".*boundary=", ""));
		BufferedImage photo = file == null ? null : ImageIO.read(new ByteArrayInputStream(file));
		if (photo == null) {
			send(exchange, "application/json", "{\"error\": \"The file is not an image\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		long startNs = System.nanoTime();
		BufferedImage mask = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < photo.getHeight(); y++) {
			for (int x = 0; x < photo.getWidth(); x++) {
				int rgb = photo.getRGB(x, y);
				int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
				boolean sky = (r + g + b) / 3 > 100 && b > r;
				mask.setRGB(x, y, sky ? 0xffffff : 0);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(mask, "png", png);
		SkyTask task = new SkyTask(png.toByteArray(), (System.nanoTime() - startNs) / 1000000);
		String id = UUID.randomUUID().toString();
		tasks.put(id, task);
		sendStatus(exchange, id, task.key);
	}

	/**
	 * The content of the multipart part named "file", or null.
	 */
	private static byte[] filePart(byte[] body, String boundary) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int start = indexOf(data, delimiter, 0);
		while (start >= 0) {
			int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = indexOf(data, delimiter, start + delimiter.length);
			if (headersEnd < 0 || end < 0) return null;
			String headers = new String(data, start, headersEnd - start, StandardCharsets.ISO_8859_1);
			if (headers.contains("name=\"file\"")) return Arrays.copyOfRange(data, headersEnd + 4, end);
			start = end;
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	private static void sendStatus(HttpExchange exchange, String id, String key) throws java.io.IOException {
		String json = "{\"waitTimeMs\": 1000, \"params\": {\"urlPart1\": \"" + id + "\", \"urlPart2\": \"" + key + "\"}}";
		send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}
}
