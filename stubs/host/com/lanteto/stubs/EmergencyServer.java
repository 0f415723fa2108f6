package com.lanteto.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the template server and the voice server, which can't be had here. It listens on
 * this machine's loopback address and serves:
 * - /emergency/checkTemplate.php and /emergency/getTemplate.php: the templates of a data file
 *   (lines of date added, title, text and icon, separated by tabs) added after the request's date,
 *   all of them for date 0;
 * - /emergency/icons/NAME.png: the icons in the data file's icons/ folder;
 * - /emergency/upload_audio.php: a multipart upload whose field uploadedfile is kept in a folder
 *   and served back at /emergency/FILENAME.
 */
public class EmergencyServer {
	private final File templatesFile;
	private final File uploadDir;
	private HttpServer server;

	public EmergencyServer(File templatesFile, File uploadDir) {
		this.templatesFile = templatesFile;
		this.uploadDir = uploadDir;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/emergency/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					route(exchange);
				} catch (JSONException e) {
					throw new IOException(e);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void route(HttpExchange exchange) throws IOException, JSONException {
		String name = exchange.getRequestURI().getPath().substring("/emergency/".length());
		if (name.equals("checkTemplate.php") || name.equals("getTemplate.php")) {
			String date = query(exchange).get("date");
			byte[] body = templates(date == null ? "0" : date, name.equals("getTemplate.php")).toString().getBytes(StandardCharsets.UTF_8);
			send(exchange, 200, body);
		} else if (name.equals("upload_audio.php") && exchange.getRequestMethod().equals("POST")) {
			upload(exchange);
		} else {
			File file = name.startsWith("icons/") ? new File(templatesFile.getParentFile(), name) : new File(uploadDir, name);
			if (file.isFile() && !name.contains("..")) {
				send(exchange, 200, Files.readAllBytes(file.toPath()));
			} else {
				send(exchange, 404, new byte[0]);
			}
		}
	}

	/**
	 * The templates added after date are the new ones; "update" tells whether there are any.
	 */
	private JSONObject templates(String date, boolean withTemplates) throws IOException, JSONException {
		JSONArray templates = new JSONArray();
		for (String line : Files.readAllLines(templatesFile.toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (line.startsWith("#") || fields.length < 4 || (!date.equals("0") && fields[0].compareTo(date) <= 0)) {
				continue;
			}
			JSONObject template = new JSONObject();
			template.put("template_title", fields[1]);
			template.put("template_text", fields[2]);
			template.put("template_icon", fields[3].equals("default") ? "default" : getUrl() + "/emergency/icons/" + fields[3] + ".png");
			templates.put(template);
		}
		JSONObject json = new JSONObject();
		json.put("update", templates.length() > 0 ? "1" : "0");
		json.put("replace", "0");
		json.put("new_records", String.valueOf(templates.length()));
		if (withTemplates) {
			json.put("templates", templates);
		}
		return json;
	}

	/**
	 * Keeps the part named uploadedfile under the file name it was sent with.
	 */
	private void upload(HttpExchange exchange) throws IOException {
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).split(";")[0];
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"uploadedfile\"")) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String fileName = headers.replaceAll("(?s).*filename=\"([^\"]+)\".*", "$1");
			String content = part.substring(headerEnd + 4, part.length() - 2);
			Files.write(new File(uploadDir, new File(fileName).getName()).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
			send(exchange, 200, "uploaded".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 400, new byte[0]);
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> values = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				values.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return values;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
