package stubs.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the school's web service, for tests and the README's run on 127.0.0.1. It answers
 * the SOAP operations the app sends (POST /Service.asmx), serves the zips it builds for them
 * (/repo/..., where a backslash in the path counts as a slash, as the app's zip names have one),
 * answers GET with the server time in the Date header, and keeps every upload. Plain HTTP/1.0
 * over a server socket, one request per connection.
 * Data comes from stubs/data/school.json; payloads use the app's cipher values. The licence
 * request is always refused with the expired status (E001).
 */
public class SchoolServer {

    private static final byte[] KEY = "nmEraXvUB6V0Ht4F".getBytes(StandardCharsets.UTF_8);
    private static final byte[] IV = "fhsoLNjVxW28eQIi".getBytes(StandardCharsets.UTF_8);

    private final ServerSocket server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Every SOAP request received, as {operation, payload}. */
    public final List<String[]> requests = new CopyOnWriteArrayList<>();
    /** Files uploaded through .../FileUpload, by file name. */
    public final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    /** When set, SOAP requests are answered 200 with a body that is not XML. */
    public volatile boolean badReply;
    /** When set, every request is answered with this HTTP status and no body. */
    public volatile int failWithStatus;

    public SchoolServer(String dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        workers.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    workers.execute(() -> handle(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public String serviceUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/Service.asmx";
    }

    public String repositoryUrl() {
        return "http://127.0.0.1:" + server.getLocalPort() + "/repo/";
    }

    public void stop() throws IOException {
        server.close();
        workers.shutdownNow();
    }

    private void handle(Socket socket) {
        try (Socket exchange = socket) {
            InputStream in = exchange.getInputStream();
            String[] requestLine = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase(Locale.US).startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            byte[] body = in.readNBytes(length);
            String method = requestLine[0];
            String path = requestLine[1].replace('\\', '/').split("\\?")[0];
            respond(exchange, method, path, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void respond(Socket exchange, String method, String path, byte[] body) throws IOException {
        try {
            if (failWithStatus != 0) {
                send(exchange, failWithStatus, new byte[0], "text/plain");
            } else if (path.equals("/repo/Disclaimers/Disclaimers.zip")) {
                send(exchange, 200, zip("Disclaimers.json", new JSONObject().put("Disclaimers",
                        data.getJSONObject("disclaimers")).toString()), "application/zip");
            } else if (path.startsWith("/repo/content/")) {
                byte[] file = contentPackage(path.substring("/repo/content/".length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/zip");
            } else if (path.startsWith("/repo/")) {
                byte[] file = files.get(path.substring("/repo/".length()));
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/zip");
            } else if (badReply && !path.startsWith("/repo/")) {
                send(exchange, 200, "Service temporarily unavailable".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (path.endsWith("FileUpload")) {
                send(exchange, 200, fileChunk(new JSONObject(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8), "application/json");
            } else if ("GET".equals(method) || body.length == 0) {
                send(exchange, 200, "<ServerTime/>".getBytes(StandardCharsets.UTF_8), "text/xml");
            } else {
                send(exchange, 200, soap(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8), "text/xml");
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** Reads the operation and the XmlInputText payload (encrypted or plain) and answers it. */
    private String soap(String envelope) throws Exception {
        Document request = parse(envelope);
        Element body = (Element) request.getElementsByTagNameNS("*", "Body").item(0);
        Element operation = firstElement(body);
        String input = text(request, "XmlInputText").trim();
        String payload = input.startsWith("<") ? input : decrypt(input);
        requests.add(new String[]{operation.getLocalName(), payload});
        Document xml = parse(payload);
        Element root = firstElement(xml.getDocumentElement());
        String kind = root == null ? "" : root.getTagName();
        switch (kind) {
            case "users":
                return users(root);
            case "getLicenses":
                return reply("E001", "0", null, null);
            case "PushNotificationCount":
                return notificationCount(root);
            case "getContactsDetails":
                JSONObject c = data.getJSONObject("contacts");
                return reply("S001", "0", null, "<ContactsDetail OUPIAddress=\"" + attr(c.getString("address"))
                        + "\" OUPIEmail=\"" + attr(c.getString("email")) + "\" OUPITellNumber=\"" + attr(c.getString("phone")) + "\"/>");
            case "Subjects":
                return subjects(firstElement(root).getAttribute("userid"));
            case "GetLearningTools":
                String tools = "learningtools_" + firstElement(root).getAttribute("userID");
                files.put("tools/" + tools + ".zip", zip(tools + ".json", data.getJSONObject("learningTools").toString()));
                return reply("S001", "1", "tools\\" + tools + ".zip", null);
            case "PrePackagedMetadatas":
            case "PrePackagedTestMetadatas":
            case "PrePackagedLessonPlanMetadatas":
                return prepackage(kind, firstElement(root).getAttribute("planClassId"));
            case "BulkEditReMarks":
                return reviews(root);
            case "TCTResources":
                return lessonResources(root.getElementsByTagName("TCTResource").item(0));
            default:
                return reply("S001", "0", null, "<Saved/>");
        }
    }

    private String users(Element users) throws Exception {
        Element asked = firstElement(users);
        JSONObject user = null;
        JSONArray all = data.getJSONArray("users");
        for (int i = 0; i < all.length(); i++) {
            JSONObject u = all.getJSONObject(i);
            boolean byId = u.getString("userid").equals(asked.getAttribute("userId"));
            boolean byLogin = u.getString("loginName").equals(asked.getAttribute("username"))
                    && u.getString("password").equals(asked.getAttribute("password"));
            if (byId || byLogin) {
                user = u;
            }
        }
        if (user == null) {
            return reply("E003", "1", null, null);
        }
        JSONObject school = data.getJSONObject("school");
        String name = user.getString("userid") + "_user";
        String manifest = "<users><user userid=\"" + user.getString("userid") + "\" fullName=\""
                + attr(user.getString("FirstName") + " " + user.getString("LastName")) + "\" loginName=\"" + attr(user.getString("loginName"))
                + "\" schoolcode=\"" + school.getString("code") + "\" schoolname=\"" + attr(school.getString("name"))
                + "\" address=\"" + attr(user.getString("address")) + "\" mobilenum=\"" + user.getString("mobilenum")
                + "\" Photo=\"\" OrganizationLogo=\"\" LastName=\"" + attr(user.getString("LastName")) + "\" FirstName=\""
                + attr(user.getString("FirstName")) + "\" Email=\"" + attr(user.getString("Email"))
                + "\" SecurityQuestion=\"\" SecurityAnswer=\"\" IsFirstTimePasswordUpdated=\"1\" organizationId=\""
                + school.getString("organizationId") + "\" academicStartDate=\"" + user.getString("academicStartDate")
                + "\" academicEndDate=\"" + user.getString("academicEndDate") + "\"/></users>";
        files.put("users/" + name + ".zip", zip(name + ".xml", manifest));
        return reply("S001", "1", "users\\" + name + ".zip", null);
    }

    private String subjects(String userId) throws Exception {
        JSONArray sections = data.getJSONObject("classSections").optJSONArray(userId);
        if (sections == null) {
            return reply("E002", "1", null, null);
        }
        StringBuilder xml = new StringBuilder("<ClassSections>");
        StringBuilder themes = new StringBuilder("<ThemeNode>");
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.getJSONObject(i);
            xml.append("<ClassSection").append(attributes(section)).append(">");
            JSONArray subjects = section.getJSONArray("subjects");
            for (int j = 0; j < subjects.length(); j++) {
                xml.append("<subject").append(attributes(subjects.getJSONObject(j))).append("/>");
            }
            xml.append("</ClassSection>");
            JSONArray sectionThemes = section.getJSONArray("themes");
            for (int j = 0; j < sectionThemes.length(); j++) {
                themes.append("<theme").append(attributes(sectionThemes.getJSONObject(j))).append(" classId=\"")
                        .append(section.getString("ClassID")).append("\" classSectionId=\"").append(section.getString("id")).append("\"/>");
            }
        }
        // The subjects request asks for no zip: the data comes back inline.
        return reply("S001", "0", null, xml.append(themes).append("</ThemeNode></ClassSections>").toString());
    }

    /** A subject's prepackaged metadata, tests or lesson plans, inline in the reply. */
    private String prepackage(String kind, String planClassId) throws Exception {
        JSONObject subject = data.getJSONObject("prepackage").optJSONObject(planClassId);
        if (subject == null) {
            return reply("E002", "0", null, null);
        }
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        if (kind.equals("PrePackagedLessonPlanMetadatas")) {
            JSONObject plans = new JSONObject().put("LessonPlanDetails", subject.getJSONArray("lessonPlans"))
                    .put("ResourceCategory", new JSONArray()).put("TCTResourceResp", new JSONArray())
                    .put("ChapterPlanDetails", new JSONArray()).put("LessonMetadatas", new JSONArray())
                    .put("SkillMetadata", new JSONArray()).put("dateTime", new JSONObject().put("IST", now));
            return reply("S001", "0", null, plans.toString());
        }
        StringBuilder xml = new StringBuilder("<PrePackage>");
        if (kind.equals("PrePackagedMetadatas")) {
            xml.append("<subject planClassId=\"").append(planClassId).append('"').append(attributes(subject.getJSONObject("subject"))).append("/>");
            elements(xml, "topic", subject.getJSONArray("topics"));
            elements(xml, "lessonResource", subject.getJSONArray("lessonResources"));
        } else {
            elements(xml, "resource", subject.getJSONArray("tests"));
        }
        return reply("S001", "0", null, xml.append("<DateTime><IST DateTime=\"").append(now).append("\"/></DateTime></PrePackage>").toString());
    }

    private static void elements(StringBuilder xml, String tag, JSONArray items) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            xml.append('<').append(tag).append(attributes(items.getJSONObject(i))).append("/>");
        }
    }

    /** Offline reviews: each one is kept and confirmed in a zip, as the review upload reads it. */
    private String reviews(Element bulk) throws IOException {
        StringBuilder remarks = new StringBuilder("<Teachers><Teacher><EditReMarks>");
        org.w3c.dom.NodeList reviews = bulk.getElementsByTagName("Assignment");
        for (int i = 0; i < reviews.getLength(); i++) {
            Element review = (Element) reviews.item(i);
            remarks.append("<Remarks Status=\"S001\" ScheduleUserId=\"").append(review.getAttribute("ScheduleUserId"))
                    .append("\" Result=\"Reviewed\" SubmittedStatus=\"1\"/>");
        }
        String name = "Reviews_" + requests.size();
        files.put("reviews/" + name + ".zip", zip(name + ".xml", remarks.append("</EditReMarks></Teacher></Teachers>").toString()));
        return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><GetDataResponse><GetDataResult>"
                + "<StatusCode>S001</StatusCode><ZipFile>reviews\\" + name + ".zip</ZipFile></GetDataResult></GetDataResponse></soap:Body></soap:Envelope>";
    }

    /** The object's string values as XML attributes. */
    private static String attributes(JSONObject object) throws Exception {
        StringBuilder out = new StringBuilder();
        for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (object.get(key) instanceof String) {
                out.append(' ').append(key).append("=\"").append(attr(object.getString(key))).append('"');
            }
        }
        return out.toString();
    }

    private String notificationCount(Element count) throws Exception {
        String userId = firstElement(count).getAttribute("userId");
        JSONArray all = data.getJSONArray("users");
        for (int i = 0; i < all.length(); i++) {
            JSONObject u = all.getJSONObject(i);
            if (u.getString("userid").equals(userId)) {
                JSONObject n = u.getJSONObject("notifications");
                return reply("S001", "0", null, "<Count notificationTotalCount=\"" + n.getInt("total")
                        + "\" notificationUnReadCount=\"" + n.getInt("unread") + "\"/>");
            }
        }
        return reply("E002", "0", null, null);
    }

    private String lessonResources(Node asked) throws Exception {
        String lessonPlan = ((Element) asked).getAttribute("LessonPlanAssetId");
        JSONArray resources = data.getJSONObject("lessonResources").optJSONArray(lessonPlan);
        if (resources == null) {
            return "<GetDataResponse><GetDataResult><StatusCode>E002</StatusCode><ZipFile/></GetDataResult></GetDataResponse>";
        }
        String name = "LP_" + lessonPlan;
        StringBuilder manifest = new StringBuilder("<resources>");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < resources.length(); i++) {
                JSONObject r = resources.getJSONObject(i);
                manifest.append("<resource resid=\"").append(r.getString("resid")).append("\" resname=\"")
                        .append(attr(r.getString("resname"))).append("\" respath=\"").append(r.getString("file"))
                        .append("\" code=\"").append(r.getString("resType")).append("\" metadataName=\"\"/>");
                zip.putNextEntry(new ZipEntry(r.getString("file")));
                zip.write(("content of " + r.getString("resname")).getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry(name + ".xml"));
            zip.write(manifest.append("</resources>").toString().getBytes(StandardCharsets.UTF_8));
        }
        files.put("lessons/" + name + ".zip", bytes.toByteArray());
        return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><GetDataResponse><GetDataResult>"
                + "<StatusCode>S001</StatusCode><ZipFile>lessons\\" + name + ".zip</ZipFile></GetDataResult></GetDataResponse></soap:Body></soap:Envelope>";
    }

    /** One chunk of a file upload: its bytes are appended; the reply carries the upload's code. */
    private String fileChunk(JSONObject chunk) throws Exception {
        String code = chunk.getString("Code").isEmpty() ? "UP" + uploads.size() : chunk.getString("Code");
        ByteArrayOutputStream file = uploads.computeIfAbsent(chunk.getString("FileName"), k -> new ByteArrayOutputStream());
        JSONArray buffer = chunk.getJSONArray("Buffer");
        for (int i = 0; i < chunk.getInt("ChunkSize"); i++) {
            file.write(buffer.getInt(i));
        }
        return new JSONObject().put("FileUploadResult", new JSONObject().put("Response",
                new JSONObject().put("code", code).put("received", file.size()))).toString();
    }

    /** A content package (name.zip) from the data store: its manifest name.xml and its files. */
    private byte[] contentPackage(String zipName) throws Exception {
        String name = zipName.replace(".zip", "");
        JSONObject pkg = data.getJSONObject("packages").optJSONObject(name);
        if (pkg == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name + ".xml"));
            zip.write(pkg.getString("manifest").getBytes(StandardCharsets.UTF_8));
            JSONObject contents = pkg.getJSONObject("files");
            for (java.util.Iterator<String> it = contents.keys(); it.hasNext(); ) {
                String file = it.next();
                zip.putNextEntry(new ZipEntry(file));
                zip.write(contents.getString(file).getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String reply(String status, String zipRequired, String zipFile, String responseData) {
        return "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<GetDataResponse xmlns=\"http://tempuri.org/\"><GetDataResult><StatusCode>" + status + "</StatusCode>"
                + "<isZipRequired>" + zipRequired + "</isZipRequired>"
                + (zipFile == null ? "" : "<ZipFile>" + zipFile + "</ZipFile>")
                + (responseData == null ? "" : "<ResponseData>" + encrypt(responseData) + "</ResponseData>")
                + "</GetDataResult></GetDataResponse></soap:Body></soap:Envelope>";
    }

    private static byte[] zip(String entry, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    static String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String decrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    private static Element firstElement(Node parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Document doc, String localName) {
        Node node = doc.getElementsByTagNameNS("*", localName).item(0);
        return node == null ? "" : node.getTextContent();
    }

    private static String attr(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void send(Socket exchange, int status, byte[] body, String type) throws IOException {
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        date.setTimeZone(TimeZone.getTimeZone("GMT"));
        String head = "HTTP/1.0 " + status + (status < 400 ? " OK" : " Error") + "\r\nDate: " + date.format(new Date())
                + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        OutputStream out = exchange.getOutputStream();
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
