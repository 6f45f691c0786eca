// Local stand-in for the video sites the parsers fetch and for their media host: every page is
// built from the request; media come from stubs/media. Plain JDK only (runs outside the sandbox).
package com.alrizo.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every site page from the request alone, with no stored videos behind it: what a page
 * lists depends only on the id's level, every media path gets the same clip bytes and every .jpg
 * path gets the same thumbnail.
 */
public class SiteServer {
	static final String CDN = "http://cdn.videos.test/";
	static final String NONE = html("Not found", "<p>There is no video here.</p>");
	static boolean started;
	static byte[] clip;
	static byte[] thumb;
	// The User-Agent that each site page (host and path) was last asked for with.
	public static final Map<String, String> agents = new ConcurrentHashMap<String, String>();

	// Serves HTTP on port 80 and HTTPS on port 443 of the loopback address. Later calls do nothing.
	public static synchronized void start() {
		if (started)
			return;
		try {
			clip = Files.readAllBytes(Path.of("stubs/media/clip.mp4"));
			thumb = Files.readAllBytes(Path.of("stubs/media/thumb.jpg"));
			char[] pass = "changeit".toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream("stubs/sites.jks")) {
				ks.load(in, pass);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			InetAddress lo = InetAddress.getLoopbackAddress();
			ServerSocket[] sockets = { new ServerSocket(80, 50, lo), ssl.getServerSocketFactory().createServerSocket(443, 50, lo) };
			for (ServerSocket ss : sockets)
				daemon(() -> accept(ss));
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("site server did not start", e);
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	static void accept(ServerSocket ss) {
		try {
			while (true) {
				Socket s = ss.accept();
				daemon(() -> answer(s));
			}
		} catch (IOException e) {
			// the socket was closed
		}
	}

	// Reads one request and writes one response, then closes the connection.
	static void answer(Socket s) {
		// Unlike a real site, each connection carries at most one request and is closed after the
		// response; only the Host and User-Agent headers are read, and a request body is never
		// read.
		try (s) {
			s.setSoTimeout(15000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] req = line(in).split(" ");
			String host = "", agent = "";
			for (String h = line(in); !h.isEmpty(); h = line(in))
				if (h.regionMatches(true, 0, "Host:", 0, 5))
					host = h.substring(5).trim().replaceAll(":\\d*$", "").toLowerCase();
				else if (h.regionMatches(true, 0, "User-Agent:", 0, 11))
					agent = h.substring(11).trim();
			boolean head = req[0].equals("HEAD");
			try {
				URI uri = new URI(req[1]);
				handle(out, head, host, agent, uri.getPath(), uri.getRawQuery());
			} catch (Exception e) {
				send(out, head, 400, "text/plain", String.valueOf(e).getBytes(UTF_8));
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n' && b.size() < 16384; c = in.read())
			if (c != '\r')
				b.write(c);
		return b.toString(ISO_8859_1);
	}

	static void handle(OutputStream out, boolean head, String host, String agent, String path, String rawQuery) throws IOException {
		String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", "");
		String page = site(host, path, query(rawQuery));
		if (page != null) {
			agents.put(host + path, agent);
			send(out, head, 200, page.startsWith("{") ? "application/json" : "text/html", page.getBytes(UTF_8));
		} else if (path.endsWith(".jpg"))
			send(out, head, 200, "image/jpeg", thumb);
		else if (path.matches(".*\\.(mp4|m4v)") || path.startsWith("/file/get/") || path.startsWith("/stream/") || path.endsWith("/video"))
			send(out, head, 200, "video/mp4", clip);
		else if (path.endsWith(".m3u8"))
			send(out, head, 200, "application/vnd.apple.mpegurl", playlist(name).getBytes(UTF_8));
		else if (path.endsWith(".html"))
			send(out, head, 200, "text/html", html(name, "<p>" + name + "</p>").getBytes(UTF_8));
		else
			send(out, head, 404, "text/plain", "not found".getBytes(UTF_8));
	}

	// HEAD gets the same headers as GET and no body.
	static void send(OutputStream out, boolean head, int code, String type, byte[] body) throws IOException {
		String status = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
		out.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
		if (!head)
			out.write(body);
		out.flush();
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		return q;
	}

	// The page a site answers for host and path, or null when it is no site page.
	static String site(String host, String path, Map<String, String> q) {
		String[] p = path.split("/");
		if (host.equals("blip.tv") && path.equals("/players/standard"))
			return blip(q.get("id"));
		if (host.equals("blip.tv") && path.matches("/[^/]+-\\d+/?") || host.equals("vimeo.com") && path.matches("/\\d+/?"))
			return html(host + path, "<div id=\"player\"></div>");
		if (host.equals("www.dailymotion.com") && p.length == 3 && p[1].equals("video"))
			return dailymotion(p[2].split("_")[0]);
		if (host.equals("www.dailymotion.com") && path.startsWith("/embed/video/") && p.length == 4)
			return dmEmbed(p[3].split("_")[0], q);
		if (host.matches("(www\\.)?keek\\.com") && p.length == 3 && p[1].equals("keek"))
			return keek(p[2]);
		if (host.equals("www.liveleak.com") && path.equals("/view") && q.containsKey("i"))
			return liveleak(q.get("i"), "off".equals(q.get("safe_mode")));
		if (host.equals("www.metacafe.com") && p.length >= 3 && p[1].equals("watch"))
			return metacafe(p[2]);
		if (host.equals("vine.co") && p.length == 3 && p[1].equals("v"))
			return vine(p[2]);
		if (host.equals("player.vimeo.com") && p.length == 4 && p[1].equals("video") && p[3].equals("config"))
			return vimeo(p[2]);
		return null;
	}

	// 0: the id holds no video; 1: only the lowest quality; 2: every quality.
	static int level(String id) {
		// For example, player.vimeo.com/video/few1/config lists only the mobile file,
		// /video/42/config lists hd, sd and mobile, and /video/0/config lists no files and no
		// thumbs.
		if (id == null || !id.matches("[\\w-]+") || id.equals("none") || id.equals("0") || id.equals("null"))
			return 0;
		return id.startsWith("few") || id.startsWith("9") ? 1 : 2;
	}

	// Joins the qualities (best first) that level allows: all of them, the last one, or none.
	static String pick(String id, String... parts) {
		int l = level(id);
		return l == 2 ? String.join("", parts) : l == 1 ? parts[parts.length - 1] : "";
	}

	static String html(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><title>" + title + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
	}

	static String token(String id, String what) {
		// A token here is just the hex hash of what plus id, so dmEmbed accepts an apiKey only
		// when it equals the token that dailymotion put at the end of its manifest link for the
		// same id.
		return Integer.toHexString((what + id).hashCode());
	}

	static String blip(String id) {
		String f = "Clip" + id;
		String v = pick(id, "bliphd720 : \"" + f + "_hd720.m4v\",\n", "blipld : \"" + f + "_ld.mp4\",\n", "blipsd : \"" + f + "_sd.mp4\",");
		if (level(id) > 0)
			v += "\nthumbnail = \"//cdn.videos.test/blip/" + id + "/THUMB_WIDTHxTHUMB_HEIGHT.jpg\";";
		return html("Player " + id, "<script>\nvar files = {\n" + v + "\n};\n</script>");
	}

	static String dailymotion(String id) {
		if (level(id) == 0)
			return NONE;
		String link = "http://www.dailymotion.com/cdn/manifest/video/" + id.replace("-", "") + "-" + token(id, "dm");
		String vars = "{\"mode\":\"auto\",\"autoURL\":\"" + link + "\",\"id\":\"" + id + "\"}";
		return html("Video " + id, "<script>var flashvars = \"" + enc(vars) + "\";</script>");
	}

	static String dmEmbed(String id, Map<String, String> q) {
		if (!id.equals(q.get("id")) || !token(id, "dm").equals(q.get("apiKey")) || level(id) == 0)
			return NONE;
		String base = (CDN + "dailymotion/" + id + "/").replace("/", "\\/");
		String streams = pick(id, "\"stream_h264_hd1080_url\":\"" + base + "hd1080.mp4\",", "\"stream_h264_hd_url\":\"" + base + "hd.mp4\",",
				"\"stream_h264_hq_url\":\"" + base + "hq.mp4\",", "\"stream_h264_ld_url\":\"" + base + "ld.mp4\",", "\"stream_h264_url\":\"" + base + "sd.mp4\",");
		return html("Video " + id, "<script>\nvar info = {\"title\":\"Video " + id + "\",\n" + streams + "\n\"thumbnail_120_url\":\"" + base
				+ "thumb120.jpg\",\"duration\":6};\nwindow.stopLoader();\n</script>");
	}

	static String keek(String id) {
		String base = "https://cdn.videos.test/keek/" + id + "/";
		if (level(id) == 0)
			return NONE;
		return html("Keek " + id, "<video class=\"keek-player\" controls>" + pick(id, " <source src=\"" + base + "high.mp4\">", " <source src=\"" + base
				+ "base.mp4\">") + "</video>\n<img alt=\"Keek " + id + "\" src=\"" + base + "thumb.jpg?w=120&amp;h=90\" style=\"width:120px;\">");
	}

	static String liveleak(String id, boolean unsafe) {
		if (!unsafe || level(id) == 0)
			return NONE;
		String base = CDN + "liveleak/" + id + "/";
		String vars = pick(id, "&hd_file_url=" + enc(base + "hd.mp4"), "&file_url=" + enc(base + "sd.mp4")) + "&preview_image_url=" + enc(base + "preview.jpg") + "&volume=100%&";
		return html("LiveLeak " + id, "<script>\njwplayer(\"player\").setup({\nconfig: \"" + vars + "\",\ncontrolbar: \"bottom\"\n});\n</script>");
	}

	static String enc(String s) {
		return URLEncoder.encode(s, UTF_8);
	}

	static String metacafe(String id) {
		if (level(id) == 0)
			return NONE;
		String base = (CDN + "metacafe/" + id + "/").replace("/", "\\/");
		String hd = "\"highDefinitionMP4\":{\"mediaURL\":\"" + base + "hd.mp4\",\"access\":[{\"key\":\"__gda__\",\"value\":\"" + token(id, "hd") + "\"}]},";
		String sd = "\"MP4\":{\"reportsBaseURL\":\"http:\\/\\/www.metacafe.com\\/reports\\/" + id + "\",\"mediaURL\":\"" + base
				+ "sd.mp4\",\"access\":[{\"key\":\"__gda__\",\"value\":\"" + token(id, "sd") + "\"}]}";
		String vars = "{\"mediaData\":{" + pick(id, hd, sd) + "},\"itemID\":\"" + id + "\"}";
		return html("Metacafe " + id, "<script>\nvar flashVarsCache = " + enc(vars) + ";\nvar volume = \"100%\";\nvar playerURLCache = \"/player.swf\";\n</script>");
	}

	static String vine(String id) {
		String meta = level(id) == 0 ? "" : "<meta itemprop=\"thumbnail\" content=\"" + CDN + "vine/" + id + "/video.jpg\" />";
		return "<!DOCTYPE html>\n<html><head><title>Vine " + id + "</title>\n" + meta + "\n</head><body></body></html>\n";
	}

	static String vimeo(String id) {
		String base = CDN + "vimeo/" + id + "/";
		String files = pick(id, "\"hd\":{\"profile\":113,\"url\":\"" + base + "hd.mp4\",\"height\":720},", "\"sd\":{\"profile\":112,\"url\":\"" + base
				+ "sd.mp4\",\"height\":360},", "\"mobile\":{\"profile\":116,\"url\":\"" + base + "mobile.mp4\",\"height\":270},");
		String thumbs = level(id) == 0 ? "" : ",\"thumbs\":{\"640\":\"" + base + "640.jpg\",\"base\":\"" + base + "base\"}";
		return "{\"request\":{\"files\":{\"h264\":{" + files + "\"codecs\":[\"h264\"]}}},\"video\":{\"id\":\"" + id + "\"" + thumbs + "}}";
	}

	static String playlist(String name) {
		String title = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
		// Every playlist has three 10-second segments on the CDN host and a media sequence equal
		// to the name's length, so /show.m3u8 gives sequence 4, titles "Show part 1" to "Show part
		// 3" and segments show/1.ts to show/3.ts.
		StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:" + name.length() + "\n");
		for (int i = 1; i <= 3; i++)
			b.append("#EXTINF:10.0,").append(title).append(" part ").append(i).append('\n').append(CDN).append(name).append('/').append(i).append(".ts\n");
		return b.append("#EXT-X-ENDLIST\n").toString();
	}
}
