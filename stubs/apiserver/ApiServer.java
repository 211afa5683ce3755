/*
 * Stand-in for the brand's API server, which can't be had. It serves every endpoint that UrlUtil,
 * UrlUtil_Extended, TrackUtil and ServerUtilities address, on loopback only, from the small data
 * set in stubs/apiserver/data (read relative to the working directory), in the XML shape the
 * app's parsers read: elements named after the pojo fields. The pictures that the data names
 * ({@code /images/...}) are served as plain solid images, one colour a folder.
 */
package apiserver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * GET endpoints filter the data by category ({@code cat}, a parent category takes in its
 * children), {@code id}/{@code ids}, {@code keyword} and {@code area} (zip prefix, city or
 * street), keep to {@code radius} ({@code units} mi or km) around {@code lat}/{@code lng}, and
 * page with {@code page}/{@code per_page}. Every POST is recorded (see {@link #posted}) and
 * answered 201. Every request but a picture's needs the basic-auth login, else 401 with a Basic
 * challenge.
 * Doubled slashes are collapsed and a promo host's {@code /promo} is dropped, so both reach the same
 * endpoint; another prefix before {@code api/brand/} makes another endpoint. It reads HTTP/1.1
 * itself, one request per connection (see {@link #serve}).
 */
public class ApiServer {

    static final String DATA_DIR = "stubs/apiserver/data";
    static final String STRINGS = "src/main/res/values/strings.xml";
    static final int DEFAULT_PORT = 18089;

    private static final Pattern ONE_LOCATION = Pattern.compile("location_stores/(\\d+)\\.xml");
    private static final Pattern ONE_OFFER = Pattern.compile("offer_coupons/(\\d+)\\.xml");
    private static final Pattern PICTURE = Pattern.compile("/images/(\\w+)/[^/<]+\\.(jpg|png|gif)");
    private static final Map<String, Color> PICTURE_COLORS = Map.of("locations", new Color(0x2E7D32), "offers", new Color(0xEF6C00), "news", new Color(0x1565C0));

    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 201, "Created", 401, "Unauthorized", 404, "Not Found", 500, "Internal Server Error");

    private final ServerSocket _socket;
    private final ExecutorService _executor;
    private final String _authorization;
    private final List<Element> _categories;
    private final List<Element> _locations;
    private final List<Element> _offers;
    private final List<Element> _newsEvents;
    private final List<Element> _promos;
    private final Map<String, Element> _locationsById = new HashMap<>();
    private final Map<String, String> _parentIds = new HashMap<>();
    private final Set<String> _pictures = new HashSet<>();
    private final Map<String, List<String>> _posted = new ConcurrentHashMap<>();
    private final AtomicInteger _nextId = new AtomicInteger(1);
    private boolean _verbose;

    public ApiServer(int port, String user, String password) throws IOException {
        _authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        _categories = records("categories.xml", "category");
        _locations = records("locations.xml", "location");
        _offers = records("offers.xml", "offer");
        _newsEvents = records("news_events.xml", "news_event");
        _promos = records("promos.xml", "promo");
        for (Element location : _locations) _locationsById.put(field(location, "id"), location);
        for (Element category : _categories) _parentIds.put(field(category, "id"), field(category, "parent_id"));
        for (File file : new File(DATA_DIR).listFiles()) {
            Matcher picture = PICTURE.matcher(Files.readString(file.toPath()));
            while (picture.find()) _pictures.add(picture.group());
        }

        _socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        _executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ApiServer");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Starts on loopback with the login of the app's string resources. */
    public static ApiServer start(int port) throws IOException {
        Map<String, String> strings = new HashMap<>();
        for (Element string : elements(load(new File(STRINGS)).getDocumentElement(), "string")) {
            strings.put(string.getAttribute("name"), string.getTextContent());
        }
        return start(port, strings.get("configurable_login_name"), strings.get("configurable_login_password"));
    }

    public static ApiServer start(int port, String user, String password) throws IOException {
        ApiServer server = new ApiServer(port, user, password);
        server._executor.execute(server::accept);
        return server;
    }

    public void stop() {
        try {
            _socket.close();
        } catch (IOException e) {
            // already closed
        }
        _executor.shutdownNow();
        try {
            // the port is free only once the accept thread has left accept()
            _executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The bodies posted so far to an endpoint, named by its path after "api/brand/" (such as
     * "offer_clicks.xml" or "devices/register.xml") or by its file ("ratings.xml").
     */
    public List<String> posted(String endpoint) {
        List<String> bodies = _posted.get(endpoint);
        return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
    }

    /** Serves until the process is killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ApiServer server = start(port);
        server._verbose = true;
        System.out.println("API server stand-in on http://localhost:" + port + "/ (data: " + DATA_DIR + ")");
        Thread.currentThread().join();
    }

    // ---- requests ----

    private void accept() {
        while (!_socket.isClosed()) {
            try {
                Socket connection = _socket.accept();
                try {
                    _executor.execute(() -> serve(connection));
                } catch (RejectedExecutionException e) {
                    // accepted while stop() ran: closed, so the client is not left waiting
                    connection.close();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /**
     * One request per connection. The request target is taken as sent: "//ratings.xml" (base URL
     * with a trailing slash plus a path with a leading one) would read as a host name to a URI
     * parser, which is why this server reads the request line itself.
     */
    private void serve(Socket connection) {
        try (Socket socket = connection) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = line(in).split(" ");
            if (requestLine.length < 2) return;
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                if (colon > 0) headers.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = requestLine[1];
            int mark = target.indexOf('?');
            String path = mark < 0 ? target : target.substring(0, mark);
            String rawQuery = mark < 0 ? null : target.substring(mark + 1);
            Matcher picture = PICTURE.matcher(path.replaceAll("/+", "/"));
            if (picture.matches() && _pictures.contains(picture.group())) {
                respond(socket, requestLine[0] + " " + target, 200, "image/" + picture.group(2).replace("jpg", "jpeg"), picture(picture));
                return;
            }

            int status;
            String answer;
            try {
                String endpoint = endpoint(path);
                Map<String, String> q = query(rawQuery);
                String host = headers.getOrDefault("host", "localhost");
                if (!_authorization.equals(headers.get("authorization"))) {
                    status = 401;
                    answer = "<error>login required</error>";
                } else if ("POST".equals(requestLine[0])) {
                    status = 201;
                    answer = post(endpoint, new String(body, StandardCharsets.UTF_8), q, host);
                } else {
                    answer = get(endpoint, q, host);
                    status = answer == null ? 404 : 200;
                    if (answer == null) answer = "<error>no such endpoint: " + escape(endpoint) + "</error>";
                }
            } catch (RuntimeException e) {
                status = 500;
                answer = "<error>" + escape(String.valueOf(e)) + "</error>";
            }
            respond(socket, requestLine[0] + " " + target, status, "text/xml; charset=utf-8",
                    ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + answer).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            if (_verbose) System.out.println("request failed: " + e);
        }
    }

    private void respond(Socket socket, String request, int status, String contentType, byte[] bytes) throws IOException {
        if (_verbose) System.out.println(request + " -> " + status);
        String head = "HTTP/1.1 " + status + " " + REASONS.get(status) + "\r\n"
                + (status == 401 ? "WWW-Authenticate: Basic realm=\"milan\"\r\n" : "")
                + "Content-Type: " + contentType + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = socket.getOutputStream();
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    /**
     * A plain 320 x 64 image (a banner's shape, as offers' pictures serve as banners) in its
     * folder's colour (grey for another folder), in the file's format.
     */
    private static byte[] picture(Matcher picture) throws IOException {
        BufferedImage image = new BufferedImage(320, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = PICTURE_COLORS.getOrDefault(picture.group(1), Color.GRAY).getRGB();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, picture.group(2), bytes);
        return bytes.toByteArray();
    }

    /** One CRLF-terminated header line, without the line end; "" at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** "//api/brand/offer_clicks.xml" gives "offer_clicks.xml"; "/promo/ratings.xml" gives "ratings.xml". */
    static String endpoint(String path) {
        String p = path.replaceAll("/+", "/").replaceFirst("^/promo/", "/");
        if (p.startsWith("/api/brand/")) return p.substring("/api/brand/".length());
        return p.lastIndexOf('/') == 0 ? p.substring(1) : p;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (key.isEmpty()) continue;
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private String post(String endpoint, String body, Map<String, String> q, String host) {
        _posted.computeIfAbsent(endpoint, key -> new CopyOnWriteArrayList<String>()).add(body);
        int id = _nextId.getAndIncrement();
        if (endpoint.equals("offer_shares.xml")) {
            String text = tag(body, "share_text");
            if (text == null) text = tag(body, "headline");
            String offerId = tag(body, "offer_id");
            String link = "http://" + host + "/offers/" + (offerId == null ? "" : offerId);
            return "<offer_share><id>" + id + "</id><share_text>" + escape((text == null ? "" : text + " ") + link) + "</share_text></offer_share>";
        }
        if (endpoint.equals("devices/register.xml")) {
            return "<device><id>" + id + "</id><device_token>" + escape(q.getOrDefault("device_token", "")) + "</device_token>"
                    + "<receive_alerts>" + escape(String.valueOf(tag(body, "receive_alerts"))) + "</receive_alerts></device>";
        }
        return "<result><id>" + id + "</id><status>created</status></result>";
    }

    private String get(String endpoint, Map<String, String> q, String host) {
        Matcher oneLocation = ONE_LOCATION.matcher(endpoint);
        Matcher oneOffer = ONE_OFFER.matcher(endpoint);
        switch (endpoint) {
            case "init.xml": return init(q, host);
            case "categories.xml": return categories(q);
            case "location_stores.xml": return locations(q, true, false, false);
            case "location_stores/local_buzz.xml": return locations(q, true, true, false);
            case "location_stores/around.xml": return locations(q, false, false, false);
            case "location_guides.xml": return locations(q, false, false, true);
            case "offer_activities.xml": return newsEvents(q);
            case "offer_coupons.xml": return offers(q, inCategory(inPlace(_offers, q), q), true);
            case "offer_coupons/time_limited.xml": return offers(q, inPlace(offersOf(_offers, "timed"), q), true);
            case "offer_coupons/around.xml": return offers(q, sorted(keyword(inPlace(_offers, q), q, "headline", "subheading", "details"), q), true);
            case "offer_coupons/favorites.xml": return offers(q, byIds(q.get("ids")), true);
            case "offer_slides.xml": return offers(q, inPlace(offersOf(_offers, "featured"), q), false);
            case "offer_banners.xml": return offers(q, inPlace(offersOf(_offers, "banner"), q), false);
            default:
                if (oneLocation.matches()) {
                    Element location = _locationsById.get(oneLocation.group(1));
                    return location == null ? null : writeLocation(new StringBuilder(), location, q).toString();
                }
                if (oneOffer.matches()) {
                    List<Element> offers = byIds(oneOffer.group(1));
                    return offers.isEmpty() ? null : offers(q, offers, false);
                }
                return null;
        }
    }

    private String init(Map<String, String> q, String host) {
        StringBuilder sb = new StringBuilder("<init><campaign_id>").append(escape(q.getOrDefault("cid", ""))).append("</campaign_id>");
        String code = q.get("redirect_campaign_code");
        for (Element promo : _promos) {
            if (field(promo, "code").equalsIgnoreCase(code)) {
                sb.append("<promo><id>").append(escape(field(promo, "id"))).append("</id><server_host>")
                        .append(escape(field(promo, "server_host").replace("${host}", host))).append("</server_host></promo>");
            }
        }
        return sb.append("</init>").toString();
    }

    /** The categories that hold a location in place, directly or through a child category. */
    private String categories(Map<String, String> q) {
        Set<String> used = new HashSet<>();
        for (Element location : inPlace(_locations, q)) {
            for (String id = field(location, "category_id"); id != null && !id.equals("0") && used.add(id); id = _parentIds.get(id)) { }
        }
        StringBuilder sb = new StringBuilder("<categories>");
        for (Element category : _categories) {
            if (used.contains(field(category, "id"))) copy(sb, category, null);
        }
        return sb.append("</categories>").toString();
    }

    private String locations(Map<String, String> q, boolean byCategory, boolean byKeyword, boolean guideOnly) {
        List<Element> found = inPlace(_locations, q);
        if (byCategory) found = inCategory(found, q);
        if (byKeyword) found = keyword(found, q, "name", "description");
        if (guideOnly) {
            found.removeIf(location -> !"true".equals(field(location, "guide")));
        } else {
            found = sorted(found, q);
        }
        List<Element> page = page(found, q);
        StringBuilder sb = new StringBuilder("<locations total=\"" + found.size() + "\">");
        for (Element location : page) writeLocation(sb, location, q);
        return sb.append("</locations>").toString();
    }

    private String newsEvents(Map<String, String> q) {
        StringBuilder sb = new StringBuilder("<news_events>");
        for (Element event : _newsEvents) {
            List<Element> places = new ArrayList<>();
            for (String id : field(event, "location_ids").split(",")) {
                if (_locationsById.containsKey(id.trim())) places.add(_locationsById.get(id.trim()));
            }
            if (inPlace(places, q).isEmpty()) continue;
            sb.append("<news_event>");
            copyChildren(sb, event, Set.of("location_ids"));
            sb.append("<locations>");
            for (Element location : places) {
                sb.append("<location>");
                for (String name : new String[] {"id", "name", "lat", "lng"}) leaf(sb, name, field(location, name));
                sb.append("</location>");
            }
            sb.append("</locations></news_event>");
        }
        return sb.append("</news_events>").toString();
    }

    private String offers(Map<String, String> q, List<Element> offers, boolean paged) {
        List<Element> page = paged ? page(offers, q) : offers;
        StringBuilder sb = new StringBuilder("<offers total=\"" + offers.size() + "\">");
        for (Element offer : page) writeOffer(sb, offer, q);
        return sb.append("</offers>").toString();
    }

    // ---- filters ----

    /** The offers carrying flag=true. */
    private static List<Element> offersOf(List<Element> offers, String flag) {
        List<Element> found = new ArrayList<>();
        for (Element offer : offers) {
            if ("true".equals(field(offer, flag))) found.add(offer);
        }
        return found;
    }

    /** Within the area when one is sent, else within the radius around lat/lng when both are sent. */
    private List<Element> inPlace(List<Element> records, Map<String, String> q) {
        String area = q.getOrDefault("area", "").trim().toLowerCase();
        Double radiusKm = number(q.get("radius"));
        if (radiusKm != null && "mi".equals(q.get("units"))) radiusKm *= 1.609344;
        List<Element> found = new ArrayList<>();
        for (Element record : records) {
            Element location = locationOf(record);
            if (location == null) continue;
            if (!area.isEmpty()) {
                if (field(location, "zip").startsWith(area) || field(location, "city").toLowerCase().contains(area)
                        || field(location, "address1").toLowerCase().contains(area)) found.add(record);
            } else {
                Double distance = distanceKm(location, q);
                if (radiusKm == null || distance == null || distance <= radiusKm) found.add(record);
            }
        }
        return found;
    }

    /** A cat above 0 keeps the records whose location is in that category or one of its children. */
    private List<Element> inCategory(List<Element> records, Map<String, String> q) {
        Double cat = number(q.get("cat"));
        if (cat == null || cat <= 0) return records;
        String wanted = String.valueOf(cat.intValue());
        List<Element> found = new ArrayList<>();
        for (Element record : records) {
            String id = field(locationOf(record), "category_id");
            if (id.equals(wanted) || wanted.equals(_parentIds.get(id))) found.add(record);
        }
        return found;
    }

    private static List<Element> keyword(List<Element> records, Map<String, String> q, String... fields) {
        String keyword = q.getOrDefault("keyword", "").trim().toLowerCase();
        if (keyword.isEmpty()) return records;
        List<Element> found = new ArrayList<>();
        for (Element record : records) {
            StringBuilder text = new StringBuilder();
            for (String name : fields) text.append(field(record, name)).append(' ');
            if (text.toString().toLowerCase().contains(keyword)) found.add(record);
        }
        return found;
    }

    /** The offers whose ids appear in "12_7_30"; other tokens are ignored. */
    private List<Element> byIds(String ids) {
        Set<String> wanted = new HashSet<>();
        if (ids != null) for (String id : ids.split("[_,]")) wanted.add(id.trim());
        List<Element> found = new ArrayList<>();
        for (Element offer : _offers) {
            if (wanted.contains(field(offer, "id"))) found.add(offer);
        }
        return found;
    }

    /** Nearest first; the data order when no lat/lng are sent. */
    private List<Element> sorted(List<Element> records, Map<String, String> q) {
        List<Element> copy = new ArrayList<>(records);
        copy.sort(Comparator.comparingDouble(record -> {
            Double distance = distanceKm(locationOf(record), q);
            return distance == null ? 0 : distance;
        }));
        return copy;
    }

    /** page counts from 1 (0 and below give page 1); no per_page, or 0, gives everything. */
    private static <T> List<T> page(List<T> all, Map<String, String> q) {
        Double perPage = number(q.get("per_page"));
        if (perPage == null || perPage <= 0) return all;
        Double pageNumber = number(q.get("page"));
        int page = pageNumber == null ? 1 : Math.max(1, pageNumber.intValue());
        int from = Math.min(all.size(), (page - 1) * perPage.intValue());
        return all.subList(from, Math.min(all.size(), from + perPage.intValue()));
    }

    private Element locationOf(Element record) {
        return record.getTagName().equals("location") ? record : _locationsById.get(field(record, "location_id"));
    }

    private static Double distanceKm(Element location, Map<String, String> q) {
        Double lat = number(q.get("lat"));
        Double lng = number(q.get("lng"));
        if (lat == null || lng == null || location == null) return null;
        double lat2 = Double.parseDouble(field(location, "lat"));
        double lng2 = Double.parseDouble(field(location, "lng"));
        double dLat = Math.toRadians(lat2 - lat);
        double dLng = Math.toRadians(lng2 - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Double number(String value) {
        try {
            return value == null ? null : Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- writing ----

    /** A location with its offers, unless includedetails is false or 0. */
    private StringBuilder writeLocation(StringBuilder sb, Element location, Map<String, String> q) {
        sb.append("<location>");
        copyChildren(sb, location, null);
        String details = q.getOrDefault("includedetails", "true");
        if (!details.equals("false") && !details.equals("0")) {
            sb.append("<offers>");
            for (Element offer : _offers) {
                if (field(offer, "location_id").equals(field(location, "id"))) writeOffer(sb, offer, q);
            }
            sb.append("</offers>");
        }
        return sb.append("</location>");
    }

    /**
     * An offer joined with its location's name, position, click price and category; the offer
     * category is left out when with_offer_categories is false; timed offers get their days left.
     */
    private void writeOffer(StringBuilder sb, Element offer, Map<String, String> q) {
        Element location = locationOf(offer);
        sb.append("<offer>");
        copyChildren(sb, offer, "false".equals(q.get("with_offer_categories")) ? Set.of("offer_category") : null);
        leaf(sb, "location_name", field(location, "name"));
        leaf(sb, "location_lat", field(location, "lat"));
        leaf(sb, "location_lng", field(location, "lng"));
        leaf(sb, "location_click_price", field(location, "click_price"));
        leaf(sb, "category_id", field(location, "category_id"));
        if ("true".equals(field(offer, "timed"))) {
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(field(offer, "active_end_date")));
            leaf(sb, "time_left", days < 0 ? "expired" : days + (days == 1 ? " day" : " days"));
        }
        sb.append("</offer>");
    }

    private static void copy(StringBuilder sb, Element element, Set<String> skip) {
        sb.append('<').append(element.getTagName()).append('>');
        copyChildren(sb, element, skip);
        sb.append("</").append(element.getTagName()).append('>');
    }

    private static void copyChildren(StringBuilder sb, Element element, Set<String> skip) {
        List<Element> children = elements(element, null);
        if (children.isEmpty()) {
            sb.append(escape(element.getTextContent()));
            return;
        }
        for (Element child : children) {
            if (skip == null || !skip.contains(child.getTagName())) copy(sb, child, null);
        }
    }

    private static void leaf(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    // ---- data ----

    private static List<Element> records(String file, String tag) throws IOException {
        return elements(load(new File(DATA_DIR, file)).getDocumentElement(), tag);
    }

    private static Document load(File file) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    /** The child elements of parent, those named tag only when tag is not null. */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element && (tag == null || tag.equals(((Element) child).getTagName()))) found.add((Element) child);
        }
        return found;
    }

    /** The trimmed text of a child element, "" when it is missing. */
    private static String field(Element record, String name) {
        if (record == null) return "";
        List<Element> found = elements(record, name);
        return found.isEmpty() ? "" : found.get(0).getTextContent().trim();
    }
}
