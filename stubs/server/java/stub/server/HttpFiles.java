/*
 * Part of the replacement backend (see StubServer): its HTTP side as io/FileUploader and io/ImageManager
 * use it. Uploads are multipart POSTs carrying ID (the email) and PASSWD (md5 of the password) and are
 * answered with JSON {RESULT, FILE ...}; every other path is a GET of the Store's files.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpFiles {

	/** The prefix of a thumbnail beside its image. */
	public static final String THUMB = "T_";
	private static final int THUMB_SIZE = 200;

	/** RESULT codes FileUploader knows (TomsUtil.getErrorMsg). */
	public static final int RESULT_OK = 0;
	public static final int RESULT_PARAMETER_REQUIRED = 8002;
	public static final int RESULT_INVALID_PASSWORD = 8003;
	public static final int RESULT_INVALID_FORMAT = 8004;

	private static final AtomicInteger count = new AtomicInteger();

	public static class Part {
		public final String name;
		/** Null for a text field. */
		public final String fileName;
		public final byte[] data;

		Part(String name, String fileName, byte[] data) {
			this.name = name;
			this.fileName = fileName;
			this.data = data;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** The parts of a multipart/form-data body, in order (several may share a name, as FILES[] do). */
	public static List<Part> parts(HttpExchange exchange) throws IOException {
		List<Part> parts = new ArrayList<Part>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type == null || !type.contains("boundary="))
			return parts;
		byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

		// The first delimiter has no line end before it; FileUploader may leave out the closing one.
		int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
		while (at >= -2 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
			int headers = at + delimiter.length + 2;
			int content = indexOf(body, blank, headers);
			if (content < 0)
				break;
			String header = new String(body, headers, content - headers, StandardCharsets.UTF_8);
			content += blank.length;
			int next = indexOf(body, delimiter, content);
			int end = next >= 0 ? next : Math.max(content, body.length - 2);
			parts.add(new Part(field(header, "name"), field(header, "filename"), Arrays.copyOfRange(body, content, end)));
			if (next < 0)
				break;
			at = next;
		}
		return parts;
	}

	public static Part part(List<Part> parts, String name) {
		for (Part part : parts) {
			if (part.name != null && part.name.equals(name))
				return part;
		}
		return null;
	}

	/** The member whose ID and PASSWD the upload carries, or null. */
	public static Member uploader(Store store, List<Part> parts) {
		Part id = part(parts, "ID"), password = part(parts, "PASSWD");
		Member member = id == null ? null : store.member(id.text().trim());
		if (member == null || password == null || !Store.md5(member.password()).equals(password.text().trim()))
			return null;
		return member;
	}

	/**
	 * Keeps an uploaded image in the folder, with its thumbnail.
	 * @return its new file name, or null when it is no image
	 */
	public static String saveImage(File folder, Part part) throws IOException {
		if (ImageIO.read(new ByteArrayInputStream(part.data)) == null)
			return null;
		String name = System.currentTimeMillis() + "_" + count.incrementAndGet() + extension(part.fileName);
		File file = new File(folder, name);
		Files.write(file.toPath(), part.data);
		thumbnail(file);
		return name;
	}

	/** Writes T_<name> beside an image: its middle square, THUMB_SIZE wide. Not an image: nothing. */
	public static void thumbnail(File image) throws IOException {
		BufferedImage source = ImageIO.read(image);
		if (source == null)
			return;
		int side = Math.min(source.getWidth(), source.getHeight());
		BufferedImage thumb = new BufferedImage(THUMB_SIZE, THUMB_SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = thumb.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int x = (source.getWidth() - side) / 2, y = (source.getHeight() - side) / 2;
		graphics.drawImage(source, 0, 0, THUMB_SIZE, THUMB_SIZE, x, y, x + side, y + side, null);
		graphics.dispose();
		String format = extension(image.getName()).equals(".jpg") ? "jpg" : "png";
		ImageIO.write(thumb, format, new File(image.getParentFile(), THUMB + image.getName()));
	}

	public static void reply(HttpExchange exchange, JSONObject body) throws IOException {
		send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** {RESULT: result}, and a key with its value when they are given. */
	public static void reply(HttpExchange exchange, int result, Object... keyValue) throws IOException {
		try {
			JSONObject body = new JSONObject().put("RESULT", result);
			for (int i = 0; i + 1 < keyValue.length; i += 2)
				body.put((String) keyValue[i], keyValue[i + 1]);
			reply(exchange, body);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	static void get(Store store, HttpExchange exchange) throws IOException {
		File file = new File(store.files, exchange.getRequestURI().getPath()).getCanonicalFile();
		if (!exchange.getRequestMethod().equals("GET") || !file.isFile() || !file.getPath().startsWith(store.files.getCanonicalPath())) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(file.getName());
		send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String extension(String name) {
		String lower = name == null ? "" : name.toLowerCase();
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
			return ".jpg";
		int dot = lower.lastIndexOf('.');
		return dot < 0 ? ".png" : lower.substring(dot);
	}

	private static String field(String header, String name) {
		Matcher matcher = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(header);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}
}
