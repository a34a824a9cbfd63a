// Stand-in for the publisher's REST server: its downloads. Page PDFs (PDFBox, encrypted with the
// PDFSecurity password), HTML package zips, covers and thumbnails, the banner, RSS images and the
// RSS template zip, all made from stubs/server/data on request and cached in memory.
package com.zalnevia.server.standin;

import static com.zalnevia.server.standin.PublisherServer.list;
import static com.zalnevia.server.standin.PublisherServer.map;
import static com.zalnevia.server.standin.PublisherServer.maps;
import static com.zalnevia.server.standin.PublisherServer.parseInt;
import static com.zalnevia.server.standin.PublisherServer.send;

import com.sun.net.httpserver.HttpExchange;
import com.zalnevia.pdfviewer.PDFSecurity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Media {

	private final PublisherServer server;
	private final Map<String, byte[]> cache = new ConcurrentHashMap<>();

	Media(PublisherServer server) {
		this.server = server;
	}

	/** Answers a download request; false when the path is not a download. */
	boolean serve(HttpExchange ex, String[] parts, Map<String, String> q, PublisherServer.User user) throws IOException {
		String what = parts[0];
		PublisherServer.Iss is = null;
		if (what.equals("page") || what.equals("package") || what.equals("cover")) {
			is = parts.length > 1 ? server.issues.get(parseInt(parts[1])) : null;
		} else if (what.equals("thumbnail")) {
			is = server.issues.get(parseInt(q.getOrDefault("id", "")));
		}
		switch (what) {
		case "page": {
			int n = parts.length > 2 ? parseInt(parts[2]) : -1;
			if (is == null || n < 1 || n > is.pages) {
				notFound(ex);
			} else if (!server.entitled(is, user)) {
				send(ex, 403, "text/plain", "Not entitled".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/pdf", pdf(is, n));
			}
			return true;
		}
		case "package":
			if (is == null || !is.html) {
				notFound(ex);
			} else if (!server.entitled(is, user)) {
				send(ex, 403, "text/plain", "Not entitled".getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 200, "application/zip", htmlPackage(is));
			}
			return true;
		case "thumbnail":
		case "cover":
			if (is == null) {
				notFound(ex);
			} else {
				int w = size(q.get("w"), 520), h = size(q.get("h"), 720);
				PublisherServer.Iss c = is;
				send(ex, 200, "image/jpeg", cache.computeIfAbsent("cover/" + is.id + "/" + w + "x" + h, k -> cover(c, w, h)));
			}
			return true;
		case "banner":
			for (Map<String, Object> n : server.notices) {
				if (parts.length > 1 && String.valueOf(n.get("id")).equals(parts[1])) {
					send(ex, 200, "image/png", picture(new Color(0xc8102e), 640, 200, "png", (String) n.get("message")));
					return true;
				}
			}
			notFound(ex);
			return true;
		case "rssimage":
			for (Object articles : server.livenews.values()) {
				for (Map<String, Object> a : maps(articles)) {
					for (Map<String, Object> img : maps(a.get("images"))) {
						if (parts.length > 1 && img.get("file").equals(parts[1])) {
							send(ex, 200, "image/jpeg", cache.computeIfAbsent("rss/" + parts[1],
									k -> picture(tint(parts[1]), 640, 400, "jpg", (String) a.get("supertitle"), (String) img.get("title"))));
							return true;
						}
					}
				}
			}
			notFound(ex);
			return true;
		case "rsstemplates":
			send(ex, 200, "application/zip", cache.computeIfAbsent("rsstemplates", k -> {
				Map<String, byte[]> entries = new LinkedHashMap<>();
				addTree(entries, new File(server.data, "rss").toPath(), "");
				return zip(entries);
			}));
			return true;
		default:
			return false;
		}
	}

	private static void notFound(HttpExchange ex) throws IOException {
		send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private static int size(String s, int dflt) {
		int v = s == null ? dflt : parseInt(s);
		return v < 16 ? dflt : Math.min(v, 1600);
	}

	/** Page n of the issue: its title and page number in large text, encrypted with the PDFSecurity password. */
	byte[] pdf(PublisherServer.Iss is, int n) {
		return cache.computeIfAbsent("pdf/" + is.id + "/" + n, k -> {
			String pub = (String) is.pub.get("name");
			try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				PDPage page = new PDPage(new PDRectangle(420, 595));
				doc.addPage(page);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.setNonStrokingColor(Color.decode((String) is.pub.get("color")));
					cs.addRect(0, 495, 420, 100);
					cs.fill();
					text(cs, 255, 24, 540, 30, ascii(is.parent == null ? (String) is.pub.get("title") : is.description));
					text(cs, 0, 24, 440, 26, is.title);
					text(cs, 0, 150, 260, 120, String.valueOf(n));
					text(cs, 90, 24, 120, 20, "Stran " + n + " / " + is.pages);
				}
				String password = PDFSecurity.getPassword(pub, String.valueOf(is.id), is.challenge);
				StandardProtectionPolicy policy = new StandardProtectionPolicy("owner-" + password, password, new AccessPermission());
				policy.setEncryptionKeyLength(128);
				doc.protect(policy);
				doc.save(out);
				return out.toByteArray();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	private static void text(PDPageContentStream cs, int grey, float x, float y, float size, String s) throws IOException {
		cs.setNonStrokingColor(new Color(grey, grey, grey));
		cs.beginText();
		cs.setFont(PDType1Font.HELVETICA_BOLD, size);
		cs.newLineAtOffset(x, y);
		cs.showText(s);
		cs.endText();
	}

	private static String ascii(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "");
	}

	/** The issue's HTML package: its own content.json record (dated to the issue), images/ made from it, templates/. */
	private byte[] htmlPackage(PublisherServer.Iss is) {
		return cache.computeIfAbsent("package/" + is.id, k -> {
			Map<String, byte[]> entries = new LinkedHashMap<>();
			List<Object> articles = new ArrayList<>();
			for (Map<String, Object> a : maps(is.content.get("articles"))) {
				Map<String, Object> copy = new LinkedHashMap<>(a);
				copy.put("date", is.date.format(PublisherServer.YMD));
				articles.add(copy);
				List<Object> images = new ArrayList<>(list(a.get("images")));
				images.add(a.get("firstPageImage"));
				for (Object o : images) {
					Map<String, Object> img = o instanceof String ? Map.of("file", o) : map(o); // a bare file name
					if (img.get("file") != null) {
						entries.computeIfAbsent("images/" + img.get("file"), f -> picture(tint((String) img.get("file")), 640, 400, "jpg",
								(String) a.get("supertitle"), (String) img.get("title")));
					}
				}
			}
			Map<String, Object> content = new LinkedHashMap<>(is.content);
			content.put("articles", articles);
			entries.put("content.json", Json.write(content).getBytes(StandardCharsets.UTF_8));
			addTree(entries, new File(server.data, "html/templates").toPath(), "templates/");
			return zip(entries);
		});
	}

	private static void addTree(Map<String, byte[]> entries, Path root, String prefix) {
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
				entries.put(prefix + root.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] zip(Map<String, byte[]> entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
				zip.closeEntry();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	private static Color tint(String name) {
		return Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.75f);
	}

	/** A cover: the publication's colour, its title, the issue date and, for a supplement, its name. */
	private byte[] cover(PublisherServer.Iss is, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color(0xf4f1ea));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.decode((String) is.pub.get("color")));
		g.fillRect(0, 0, w, h / 5);
		g.fillRect(0, h - h / 20, w, h / 20);
		center(g, Color.WHITE, w, h / 8, w / 9, (String) is.pub.get("title"));
		center(g, Color.DARK_GRAY, w, h / 2, w / 8, is.title);
		if (is.parent != null) {
			center(g, Color.decode((String) is.pub.get("color")), w, h * 2 / 3, w / 11, is.description);
		}
		g.dispose();
		return encode(img, "jpg");
	}

	private static byte[] picture(Color bg, int w, int h, String format, String... lines) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		for (int i = 0; i < lines.length; i++) {
			center(g, Color.WHITE, w, h * (i + 1) / (lines.length + 1) + h / 20, h / 9, lines[i]);
		}
		g.dispose();
		return encode(img, format);
	}

	private static void center(Graphics2D g, Color color, int w, int baseline, int size, String s) {
		if (s == null) {
			return;
		}
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(size, 6));
		while (g.getFontMetrics(font).stringWidth(s) > w * 0.9 && font.getSize() > 6) {
			font = font.deriveFont(font.getSize2D() - 1);
		}
		g.setFont(font);
		g.setColor(color);
		g.drawString(s, (w - g.getFontMetrics().stringWidth(s)) / 2, baseline);
	}

	private static byte[] encode(BufferedImage img, String format) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, format, out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
