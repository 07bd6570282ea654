/*
 * Stand-in for the web services the program reaches over the network, which can't be had here:
 * - the project web site (HTMLReader's base "http://corpus-tools.example/box", setting website.url):
 *   /box answers the connection test; /box/data/... are directory listings and files of stubs/webdata/box/data
 *   (downloadable corpora, restricted corpora, word lists and scripts, each with its <name>_info.html);
 *   /box/stats.php computes the KWIC comparison t-test and /box/stats1.php the Whelk descriptive statistics;
 * - the Wizard's statistics service (setting wizard.statsurl): /stats_wizard.php computes a correlation,
 *   t-test or one-way ANOVA from the posted table and draws its chart, served under /charts/;
 * - web pages to crawl when creating a corpus from the web: stubs/webdata/web, served under /web/.
 * Start from the repository root:  java stubs/WebServices.java [PORT]   (default 18080)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class WebServices {

	static final Path ROOT = Paths.get("stubs", "webdata").toAbsolutePath().normalize();
	static final String BAD_DATA = "Incorrect data passed.";
	static final AtomicInteger chartCount = new AtomicInteger();
	static final Map<String, byte[]> charts = new LinkedHashMap<String, byte[]>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
			return size() > 200;
		}
	};

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", WebServices::handle);
		server.start();
		System.out.println("Web services stand-in on http://localhost:" + port + "/box (data: " + ROOT + ")");
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
			if (path.equals("/box/stats.php")) {
				send(ex, 200, "text/html", compare(form(ex)));
			} else if (path.equals("/box/stats1.php")) {
				send(ex, 200, "text/html", describe(form(ex)));
			} else if (path.equals("/stats_wizard.php")) {
				send(ex, 200, "text/html", wizard(form(ex), "http://" + ex.getRequestHeaders().getFirst("Host")));
			} else if (path.startsWith("/charts/") && charts.containsKey(path.substring(8))) {
				send(ex, 200, "image/png", charts.get(path.substring(8)));
			} else {
				serveFile(ex, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
	}

	static void send(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("text") ? "; charset=UTF-8" : ""));
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static Map<String, String> form(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) body = query + "&" + body;
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	// ---- files and Apache-style directory listings of stubs/webdata ----

	static void serveFile(HttpExchange ex, String path) throws IOException {
		Path file = ROOT.resolve(path.substring(1)).normalize();
		if (!file.startsWith(ROOT) || !Files.exists(file)) {
			send(ex, 404, "text/html", "<html><body><h1>Not Found</h1>" + esc(path) + "</body></html>");
		} else if (Files.isDirectory(file) && Files.exists(file.resolve("index.html"))) {
			send(ex, 200, "text/html", Files.readAllBytes(file.resolve("index.html")));
		} else if (Files.isDirectory(file)) {
			send(ex, 200, "text/html", listing(path, file));
		} else {
			String name = file.getFileName().toString();
			send(ex, 200, name.endsWith(".html") ? "text/html" : "text/plain", Files.readAllBytes(file));
		}
	}

	/** One row per line, the parent directory first: the form HTMLReader.getLinks reads. */
	static String listing(String path, Path dir) throws IOException {
		String url = path.endsWith("/") ? path : path + "/";
		String parent = url.substring(0, url.lastIndexOf('/', url.length() - 2) + 1);
		StringBuilder html = new StringBuilder("<html><head><title>Index of " + esc(url) + "</title></head><body>\n<h1>Index of "
				+ esc(url) + "</h1>\n<table>\n<tr><th>Name</th><th>Size</th></tr>\n");
		html.append("<tr><td><a href=\"").append(parent).append("\">Parent Directory</a></td><td>-</td></tr>\n");
		try (Stream<Path> entries = Files.list(dir)) {
			for (Path entry : entries.sorted().collect(Collectors.toList())) {
				String name = entry.getFileName().toString() + (Files.isDirectory(entry) ? "/" : "");
				html.append("<tr><td><a href=\"").append(name).append("\">").append(esc(name)).append("</a></td><td>")
						.append(Files.isDirectory(entry) ? "-" : Files.size(entry)).append("</td></tr>\n");
			}
		}
		return html.append("</table>\n</body></html>\n").toString();
	}

	// ---- /box/stats.php: compares the per-text relative frequencies of two KWIC results ----

	static String compare(Map<String, String> f) {
		double[] a = numbers(f.get("a")), b = numbers(f.get("b"));
		String head = "<html><body><h2>Comparison of two search results</h2>";
		if (a == null || b == null || a.length < 2 || b.length < 2) {
			return head + "<p>" + BAD_DATA + " Each result needs relative frequencies for at least two texts.</p></body></html>";
		}
		boolean paired = "same".equals(f.get("c")) && a.length == b.length;
		StringBuilder html = new StringBuilder(head).append("<table border=\"1\" cellpadding=\"3\"><tr><th>Corpus</th><th>Search term</th>"
				+ "<th>Texts</th><th>Mean (per 10k)</th><th>SD</th></tr>");
		html.append(row(f.get("d"), f.get("f"), a)).append(row(f.get("e"), f.get("g"), b)).append("</table>");
		double t, df, d;
		String test;
		if (paired) {
			double[] diff = new double[a.length];
			for (int i = 0; i < a.length; i++) diff[i] = a[i] - b[i];
			t = mean(diff) / (sd(diff) / Math.sqrt(diff.length));
			df = diff.length - 1;
			d = mean(diff) / sd(diff);
			test = "Paired t-test (both results come from the same texts of one corpus)";
		} else {
			Welch w = new Welch(a, b);
			t = w.t;
			df = w.df;
			d = (mean(a) - mean(b)) / Math.sqrt((var(a) + var(b)) / 2);
			test = "Welch's independent samples t-test";
		}
		html.append("<h3>").append(test).append("</h3>");
		if (Double.isNaN(t) || Double.isInfinite(t)) {
			return html.append("<p>The test cannot be computed: the frequencies do not vary.</p></body></html>").toString();
		}
		double p = tTwoTailed(t, df);
		html.append(String.format(Locale.ROOT, "<p><i>t</i>(%s) = %.3f, <i>p</i> = %s, Cohen's <i>d</i> = %.3f (%s effect)</p>",
				num(df), t, pValue(p), d, effect(d)));
		html.append("<p>The difference between the two results is ").append(p < 0.05 ? "" : "not ")
				.append("statistically significant at the 0.05 level.</p></body></html>");
		return html.toString();
	}

	static String row(String corpus, String term, double[] x) {
		return String.format(Locale.ROOT, "<tr><td>%s</td><td>%s</td><td>%d</td><td>%.3f</td><td>%.3f</td></tr>",
				esc(corpus), esc(term), x.length, mean(x), sd(x));
	}

	// ---- /box/stats1.php: descriptive statistics of one Whelk result ----

	static String describe(Map<String, String> f) {
		double[] x = numbers(f.get("a"));
		String head = "<html><body><h2>Statistics for " + esc(f.get("b")) + " in " + esc(f.get("c")) + "</h2>";
		if (x == null || x.length == 0) {
			return head + "<p>" + BAD_DATA + " No relative frequencies were sent.</p></body></html>";
		}
		double[] s = x.clone();
		Arrays.sort(s);
		double m = mean(x), sd = x.length > 1 ? sd(x) : 0;
		double half = x.length > 1 ? tCritical(x.length - 1) * sd / Math.sqrt(x.length) : 0;
		long zero = Arrays.stream(x).filter(v -> v == 0).count();
		StringBuilder html = new StringBuilder(head).append("<p>Relative frequency per 10k tokens, one value per text.</p>"
				+ "<table border=\"1\" cellpadding=\"3\">");
		Object[][] rows = {{"Texts", x.length}, {"Texts without the search term", zero}, {"Mean", m}, {"Standard deviation", sd},
				{"95% confidence interval of the mean", num(m - half) + " to " + num(m + half)}, {"Minimum", s[0]},
				{"First quartile", quantile(s, 0.25)}, {"Median", quantile(s, 0.5)}, {"Third quartile", quantile(s, 0.75)},
				{"Maximum", s[s.length - 1]}, {"Coefficient of variation", m == 0 ? "-" : sd / m}};
		for (Object[] r : rows) {
			html.append("<tr><th align=\"left\">").append(r[0]).append("</th><td>")
					.append(r[1] instanceof Double ? num((Double) r[1]) : r[1]).append("</td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	// ---- /stats_wizard.php: a corpora, b terms, c table (ID column + one column per term or corpus), d term ----

	static String wizard(Map<String, String> f, String host) throws IOException {
		int corpora, terms;
		try {
			corpora = Integer.parseInt(f.get("a").trim());
			terms = Integer.parseInt(f.get("b").trim());
		} catch (Exception e) {
			return BAD_DATA;
		}
		List<String> names = new ArrayList<>();
		List<double[]> cols = table(f.get("c"), names);
		if (cols == null || corpora < 1 || (corpora == 1 ? terms < 2 || terms != cols.size() : terms != 1 || corpora != cols.size())) {
			return BAD_DATA;
		}
		for (double[] col : cols) {
			if (Arrays.stream(col).filter(v -> !Double.isNaN(v)).count() < 2) return BAD_DATA;
		}
		String result;
		BufferedImage chart;
		String term = f.getOrDefault("d", "");
		if (corpora == 1) {
			int k = cols.size();
			double[][] r = new double[k][k], p = new double[k][k];
			for (int i = 0; i < k; i++) {
				for (int j = 0; j < k; j++) {
					double[] rp = pearson(cols.get(i), cols.get(j));
					r[i][j] = rp[0];
					p[i][j] = rp[1];
				}
			}
			if (k == 2) {
				int n = (int) pearson(cols.get(0), cols.get(1))[2];
				result = String.format(Locale.ROOT, "Pearson's correlation between %s and %s: <em>r</em> = %.3f, <em>p</em> = %s, "
						+ "<em>n</em> = %d texts. This is a %s %s correlation, %sstatistically significant at the 0.05 level.",
						names.get(0), names.get(1), r[0][1], pValue(p[0][1]), n, strength(r[0][1]), r[0][1] < 0 ? "negative" : "positive",
						p[0][1] < 0.05 ? "" : "not ");
				chart = scatter(cols.get(0), cols.get(1), names.get(0), names.get(1));
			} else {
				StringBuilder sig = new StringBuilder();
				for (int i = 0; i < k; i++) {
					for (int j = i + 1; j < k; j++) {
						if (p[i][j] < 0.05) sig.append(sig.length() > 0 ? "; " : "").append(names.get(i)).append(" and ").append(names.get(j))
								.append(String.format(Locale.ROOT, " (<em>r</em> = %.3f)", r[i][j]));
					}
				}
				result = matrix(names, r) + "<p>Pairs of search terms correlated significantly at the 0.05 level: "
						+ (sig.length() > 0 ? sig : "none") + ".</p>" + matrix(names, p);
				chart = heatMap(r, names);
			}
		} else {
			List<double[]> groups = cols.stream().map(c -> Arrays.stream(c).filter(v -> !Double.isNaN(v)).toArray()).collect(Collectors.toList());
			StringBuilder means = new StringBuilder();
			for (int i = 0; i < groups.size(); i++) {
				means.append(String.format(Locale.ROOT, "%s%s: <em>M</em> = %.3f, <em>SD</em> = %.3f, <em>n</em> = %d", i > 0 ? "; " : "",
						names.get(i), mean(groups.get(i)), sd(groups.get(i)), groups.get(i).length));
			}
			double p;
			if (corpora == 2) {
				Welch w = new Welch(groups.get(0), groups.get(1));
				p = tTwoTailed(w.t, w.df);
				double d = (mean(groups.get(0)) - mean(groups.get(1))) / Math.sqrt((var(groups.get(0)) + var(groups.get(1))) / 2);
				result = String.format(Locale.ROOT, "Welch's t-test for %s: <em>t</em>(%s) = %.3f, <em>p</em> = %s, Cohen's <em>d</em> = %.3f "
						+ "(%s effect). ", term, num(w.df), w.t, pValue(p), d, effect(d));
			} else {
				double[] anova = anova(groups);
				p = anova[3];
				result = String.format(Locale.ROOT, "One-way ANOVA for %s: <em>F</em>(%d, %d) = %.3f, <em>p</em> = %s, eta squared = %.3f. ",
						term, (int) anova[1], (int) anova[2], anova[0], pValue(p), anova[4]);
			}
			result += "The difference between the corpora is " + (p < 0.05 ? "" : "not ") + "statistically significant at the 0.05 level ("
					+ means + ").";
			chart = errorBars(groups, names, term);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(chart, "png", png);
		String id = chartCount.incrementAndGet() + ".png";
		synchronized (charts) {
			charts.put(id, png.toByteArray());
		}
		return "<html><body><h2>Statistical analysis: " + esc(term) + "</h2>\n<img src=\"" + host + "/charts/" + id + "\">\n<result>"
				+ result + "</result>\n</body></html>";
	}

	/** Tab-separated table with an ID column; NA cells become NaN. Returns the columns, or null if malformed. */
	static List<double[]> table(String tsv, List<String> names) {
		if (tsv == null) return null;
		String[] lines = tsv.trim().split("\r?\n");
		String[] header = lines[0].split("\t");
		if (lines.length < 3 || header.length < 2 || !header[0].equals("ID")) return null;
		names.addAll(Arrays.asList(header).subList(1, header.length));
		List<double[]> cols = new ArrayList<>();
		for (int c = 1; c < header.length; c++) cols.add(new double[lines.length - 1]);
		for (int l = 1; l < lines.length; l++) {
			String[] cells = lines[l].split("\t");
			if (cells.length != header.length) return null;
			for (int c = 1; c < cells.length; c++) {
				try {
					cols.get(c - 1)[l - 1] = cells[c].equals("NA") ? Double.NaN : Double.parseDouble(cells[c]);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return cols;
	}

	/** Header row of th cells, then rows of td cells: the form the Wizard's report reads. */
	static String matrix(List<String> names, double[][] values) {
		StringBuilder html = new StringBuilder("<table><tr><th></th>");
		for (String name : names) html.append("<th>").append(name).append("</th>");
		html.append("</tr>");
		for (int i = 0; i < names.size(); i++) {
			html.append("<tr><td>").append(names.get(i)).append("</td>");
			for (double v : values[i]) html.append("<td>").append(String.format(Locale.ROOT, "%.4f", v)).append("</td>");
			html.append("</tr>");
		}
		return html.append("</table>").toString();
	}

	// ---- statistics ----

	static class Welch {
		final double t, df;

		Welch(double[] a, double[] b) {
			double va = var(a) / a.length, vb = var(b) / b.length;
			t = (mean(a) - mean(b)) / Math.sqrt(va + vb);
			df = (va + vb) * (va + vb) / (va * va / (a.length - 1) + vb * vb / (b.length - 1));
		}
	}

	/** F, df between, df within, p, eta squared. */
	static double[] anova(List<double[]> groups) {
		double all = groups.stream().flatMapToDouble(Arrays::stream).average().orElse(0);
		double between = 0, within = 0;
		int n = 0;
		for (double[] g : groups) {
			double m = mean(g);
			between += g.length * (m - all) * (m - all);
			for (double v : g) within += (v - m) * (v - m);
			n += g.length;
		}
		double df1 = groups.size() - 1, df2 = n - groups.size();
		double fValue = (between / df1) / (within / df2);
		double p = betaRegularized(df2 / 2, df1 / 2, df2 / (df2 + df1 * fValue));
		return new double[] {fValue, df1, df2, p, between / (between + within)};
	}

	/** r, two-tailed p and n over the rows where both values are present. */
	static double[] pearson(double[] x, double[] y) {
		List<double[]> pairs = new ArrayList<>();
		for (int i = 0; i < x.length; i++) {
			if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) pairs.add(new double[] {x[i], y[i]});
		}
		double[] a = pairs.stream().mapToDouble(v -> v[0]).toArray(), b = pairs.stream().mapToDouble(v -> v[1]).toArray();
		double ma = mean(a), mb = mean(b), sab = 0, saa = 0, sbb = 0;
		for (int i = 0; i < a.length; i++) {
			sab += (a[i] - ma) * (b[i] - mb);
			saa += (a[i] - ma) * (a[i] - ma);
			sbb += (b[i] - mb) * (b[i] - mb);
		}
		double r = saa == 0 || sbb == 0 ? 0 : Math.max(-1, Math.min(1, sab / Math.sqrt(saa * sbb)));
		int n = a.length;
		double p = Math.abs(r) >= 1 ? 0 : n < 3 ? 1 : tTwoTailed(r * Math.sqrt((n - 2) / (1 - r * r)), n - 2);
		return new double[] {r, p, n};
	}

	static double mean(double[] x) {
		return Arrays.stream(x).average().orElse(Double.NaN);
	}

	static double var(double[] x) {
		double m = mean(x);
		return Arrays.stream(x).map(v -> (v - m) * (v - m)).sum() / (x.length - 1);
	}

	static double sd(double[] x) {
		return Math.sqrt(var(x));
	}

	static double quantile(double[] sorted, double q) {
		double pos = q * (sorted.length - 1);
		int lo = (int) Math.floor(pos);
		return lo + 1 < sorted.length ? sorted[lo] + (pos - lo) * (sorted[lo + 1] - sorted[lo]) : sorted[lo];
	}

	static double tTwoTailed(double t, double df) {
		return betaRegularized(df / 2, 0.5, df / (df + t * t));
	}

	/** t with a two-tailed p of 0.05, found by bisection. */
	static double tCritical(double df) {
		double lo = 0, hi = 1000;
		for (int i = 0; i < 100; i++) {
			double mid = (lo + hi) / 2;
			if (tTwoTailed(mid, df) > 0.05) lo = mid; else hi = mid;
		}
		return lo;
	}

	/** Regularised incomplete beta I_x(a, b), by its continued fraction (modified Lentz). */
	static double betaRegularized(double a, double b, double x) {
		if (x <= 0) return 0;
		if (x >= 1) return 1;
		if (x > (a + 1) / (a + b + 2)) return 1 - betaRegularized(b, a, 1 - x);
		double front = Math.exp(logGamma(a + b) - logGamma(a) - logGamma(b) + a * Math.log(x) + b * Math.log(1 - x)) / a;
		double tiny = 1e-300, c = 1, d = 1 - (a + b) * x / (a + 1);
		d = 1 / (Math.abs(d) < tiny ? tiny : d);
		double h = d;
		for (int m = 1; m < 300; m++) {
			for (int step = 0; step < 2; step++) {
				double num = step == 0 ? m * (b - m) * x / ((a + 2 * m - 1) * (a + 2 * m))
						: -(a + m) * (a + b + m) * x / ((a + 2 * m) * (a + 2 * m + 1));
				d = 1 + num * d;
				d = 1 / (Math.abs(d) < tiny ? tiny : d);
				c = 1 + num / c;
				c = Math.abs(c) < tiny ? tiny : c;
				h *= d * c;
			}
			if (Math.abs(d * c - 1) < 1e-12) break;
		}
		return front * h;
	}

	/** Lanczos approximation (g = 7, 9 terms). */
	static double logGamma(double x) {
		double[] g = {0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313, -176.61502916214059,
				12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};
		if (x < 0.5) return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logGamma(1 - x);
		x -= 1;
		double sum = g[0], t = x + 7.5;
		for (int i = 1; i < 9; i++) sum += g[i] / (x + i);
		return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(sum);
	}

	static String effect(double d) {
		double a = Math.abs(d);
		return a < 0.2 ? "negligible" : a < 0.5 ? "small" : a < 0.8 ? "medium" : "large";
	}

	static String strength(double r) {
		double a = Math.abs(r);
		return a < 0.1 ? "negligible" : a < 0.3 ? "weak" : a < 0.5 ? "moderate" : "strong";
	}

	static double[] numbers(String list) {
		if (list == null || list.trim().isEmpty()) return null;
		try {
			return Arrays.stream(list.split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray();
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String num(double v) {
		return v == Math.rint(v) && Math.abs(v) < 1e9 ? String.valueOf((long) v) : String.format(Locale.ROOT, "%.3f", v);
	}

	static String pValue(double p) {
		return String.format(Locale.ROOT, p >= 0.001 ? "%.3f" : "%.2e", p);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- charts ----

	static final int W = 640, H = 480, LEFT = 70, RIGHT = 20, TOP = 40, BOTTOM = 70;

	static Graphics2D canvas(BufferedImage img, String title) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, W, H);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
		g.drawString(title, (W - g.getFontMetrics().stringWidth(title)) / 2, 24);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
		return g;
	}

	/** Axes with five ticks on y from lo to hi, returning the scale (value to pixel). */
	static double[] axes(Graphics2D g, double lo, double hi, String yLabel) {
		if (hi <= lo) hi = lo + 1;
		g.setColor(Color.BLACK);
		g.drawLine(LEFT, TOP, LEFT, H - BOTTOM);
		g.drawLine(LEFT, H - BOTTOM, W - RIGHT, H - BOTTOM);
		double scale = (H - TOP - BOTTOM) / (hi - lo);
		for (int i = 0; i <= 5; i++) {
			double v = lo + (hi - lo) * i / 5;
			int y = (int) (H - BOTTOM - (v - lo) * scale);
			g.drawLine(LEFT - 4, y, LEFT, y);
			String label = String.format(Locale.ROOT, "%.2f", v);
			g.drawString(label, LEFT - 8 - g.getFontMetrics().stringWidth(label), y + 4);
		}
		Graphics2D rotated = (Graphics2D) g.create();
		rotated.rotate(-Math.PI / 2);
		rotated.drawString(yLabel, -(H + g.getFontMetrics().stringWidth(yLabel)) / 2, 16);
		rotated.dispose();
		return new double[] {lo, scale};
	}

	static BufferedImage errorBars(List<double[]> groups, List<String> names, String term) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(img, "Mean relative frequency of " + term + " (95% CI)");
		double[][] bars = new double[groups.size()][];
		double lo = 0, hi = 0;
		for (int i = 0; i < groups.size(); i++) {
			double[] x = groups.get(i);
			double m = mean(x), half = tCritical(x.length - 1) * sd(x) / Math.sqrt(x.length);
			bars[i] = new double[] {m - half, m, m + half};
			lo = Math.min(lo, m - half);
			hi = Math.max(hi, m + half);
		}
		double[] s = axes(g, lo, hi * 1.1, "Relative frequency per 10k");
		int step = (W - LEFT - RIGHT) / groups.size();
		for (int i = 0; i < bars.length; i++) {
			int x = LEFT + step * i + step / 2;
			int[] y = Arrays.stream(bars[i]).mapToInt(v -> (int) (H - BOTTOM - (v - s[0]) * s[1])).toArray();
			g.setColor(new Color(40, 90, 170));
			g.setStroke(new BasicStroke(2));
			g.drawLine(x, y[0], x, y[2]);
			g.drawLine(x - 10, y[0], x + 10, y[0]);
			g.drawLine(x - 10, y[2], x + 10, y[2]);
			g.fillOval(x - 5, y[1] - 5, 10, 10);
			g.setColor(Color.BLACK);
			g.drawString(names.get(i), x - g.getFontMetrics().stringWidth(names.get(i)) / 2, H - BOTTOM + 20);
		}
		g.dispose();
		return img;
	}

	static BufferedImage scatter(double[] x, double[] y, String xName, String yName) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(img, yName + " against " + xName + " (one circle per text)");
		double xMax = 0, yMax = 0;
		for (int i = 0; i < x.length; i++) {
			if (!Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
				xMax = Math.max(xMax, x[i]);
				yMax = Math.max(yMax, y[i]);
			}
		}
		double[] s = axes(g, 0, yMax * 1.1, yName);
		double xScale = (W - LEFT - RIGHT) / (xMax > 0 ? xMax * 1.1 : 1);
		for (int i = 0; i <= 5; i++) {
			double v = (W - LEFT - RIGHT) / xScale * i / 5;
			String label = String.format(Locale.ROOT, "%.2f", v);
			g.drawString(label, LEFT + (int) (v * xScale) - g.getFontMetrics().stringWidth(label) / 2, H - BOTTOM + 18);
		}
		g.drawString(xName, (W - g.getFontMetrics().stringWidth(xName)) / 2, H - BOTTOM + 40);
		double sxy = 0, sxx = 0, mx = 0, my = 0;
		int n = 0;
		for (int i = 0; i < x.length; i++) {
			if (Double.isNaN(x[i]) || Double.isNaN(y[i])) continue;
			mx += x[i];
			my += y[i];
			n++;
			g.setColor(new Color(40, 90, 170));
			g.drawOval(LEFT + (int) (x[i] * xScale) - 4, (int) (H - BOTTOM - y[i] * s[1]) - 4, 8, 8);
		}
		mx /= n;
		my /= n;
		for (int i = 0; i < x.length; i++) {
			if (Double.isNaN(x[i]) || Double.isNaN(y[i])) continue;
			sxy += (x[i] - mx) * (y[i] - my);
			sxx += (x[i] - mx) * (x[i] - mx);
		}
		double slope = sxx == 0 ? 0 : sxy / sxx, icept = my - slope * mx, xEnd = (W - LEFT - RIGHT) / xScale;
		g.setColor(new Color(200, 50, 50));
		g.setStroke(new BasicStroke(2));
		g.setClip(LEFT, TOP, W - LEFT - RIGHT, H - TOP - BOTTOM);
		g.drawLine(LEFT, (int) (H - BOTTOM - icept * s[1]), W - RIGHT, (int) (H - BOTTOM - (icept + slope * xEnd) * s[1]));
		g.dispose();
		return img;
	}

	static BufferedImage heatMap(double[][] r, List<String> names) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas(img, "Pearson's correlations between the search terms");
		int k = r.length, cell = Math.min((W - 160) / k, (H - 120) / k), x0 = 140, y0 = 50;
		for (int i = 0; i < k; i++) {
			g.setColor(Color.BLACK);
			g.drawString(names.get(i), x0 - 8 - g.getFontMetrics().stringWidth(names.get(i)), y0 + i * cell + cell / 2 + 4);
			g.drawString(names.get(i), x0 + i * cell + (cell - g.getFontMetrics().stringWidth(names.get(i))) / 2, y0 + k * cell + 18);
			for (int j = 0; j < k; j++) {
				float v = (float) Math.abs(r[i][j]);
				g.setColor(r[i][j] >= 0 ? new Color(1f, 1 - v * 0.7f, 1 - v * 0.7f) : new Color(1 - v * 0.7f, 1 - v * 0.7f, 1f));
				g.fillRect(x0 + j * cell, y0 + i * cell, cell, cell);
				g.setColor(Color.DARK_GRAY);
				g.drawRect(x0 + j * cell, y0 + i * cell, cell, cell);
				String label = String.format(Locale.ROOT, "%.2f", r[i][j]);
				g.drawString(label, x0 + j * cell + (cell - g.getFontMetrics().stringWidth(label)) / 2, y0 + i * cell + cell / 2 + 4);
			}
		}
		g.dispose();
		return img;
	}
}
