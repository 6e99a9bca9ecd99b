/*
 * Stand-in for the company's REST gateway, which cannot be had here: a small working replacement
 * written from what the app's Comms class sends and reads. It answers the commands that Comms uses
 * from a data file held in memory; changes live until it stops. JDK only, run as
 *   java stubs/gateway/GatewayStub.java [port] [data file]
 * It listens on 127.0.0.1 (default port 8082; default data: seed.xml beside this file).
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GatewayStub {
    private final Document data;
    private final HttpServer server;
    private int nextDocumentId = 1;

    /** Thrown for a failure element: 1 command failed, 3 item not found, 4 validator failed. */
    private static class Failure extends Exception {
        final int type;

        Failure(int type, String message) {
            super(message);
            this.type = type;
        }
    }

    public GatewayStub(int port, File dataFile) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dataFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
        File file = new File(args.length > 1 ? args[1] : "stubs/gateway/seed.xml");
        GatewayStub stub = new GatewayStub(port, file);
        stub.start();
        System.out.println("Gateway stand-in on http://127.0.0.1:" + stub.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorised(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Sigma gateway\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            Element command = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(exchange.getRequestBody()).getDocumentElement();
            List<String> args = new ArrayList<String>();
            for (Element argument : children(command, "argument")) {
                args.add(argument.getTextContent());
            }
            Document reply = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = reply.createElement("response");
            reply.appendChild(root);
            try {
                synchronized (this) {
                    answer(command.getAttribute("name"), args, root);
                }
            } catch (Failure f) {
                Element failure = add(root, "failure");
                failure.setAttribute("type", Integer.toString(f.type));
                failure.setAttribute("message", f.getMessage());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(reply), new StreamResult(body));
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.size());
            try (OutputStream out = exchange.getResponseBody()) {
                body.writeTo(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    /** Basic auth whose user is company/username, matched against the accounts in the data. */
    private boolean authorised(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        for (Element account : children(data.getDocumentElement(), "account")) {
            String expected = account.getAttribute("company") + "/" + account.getAttribute("username") + ":"
                    + account.getAttribute("password");
            if (expected.equals(credentials)) {
                return true;
            }
        }
        return false;
    }

    private void answer(String name, List<String> args, Element root) throws Failure {
        if (name.equals("GetVersion")) {
            add(root, "version").setAttribute("number", data.getDocumentElement().getAttribute("version"));
            return;
        }
        if (name.equals("GetDatabases")) {
            for (Element database : children(data.getDocumentElement(), "database")) {
                add(root, "database").setAttribute("name", database.getAttribute("name"));
            }
            return;
        }
        boolean known = false;
        for (Element database : children(data.getDocumentElement(), "database")) {
            known |= !args.isEmpty() && database.getAttribute("name").equals(args.get(0));
        }
        if (!known) {
            throw new Failure(1, "Unknown database");
        }
        switch (name) {
            case "GetItem":
                for (Element field : children(item(args.get(1), args.get(2)), "field")) {
                    root.appendChild(root.getOwnerDocument().importNode(field, false));
                }
                break;
            case "GetItemField":
                Element field = field(item(args.get(1), args.get(2)), args.get(3));
                if (field == null) {
                    throw new Failure(1, "No field " + args.get(3));
                }
                root.appendChild(root.getOwnerDocument().importNode(field, false));
                break;
            case "GetChildItems":
                for (Element child : children(item(null, args.get(1)), "item")) {
                    if (child.getAttribute("class").equals(args.get(2))) {
                        addItem(root, child);
                    }
                }
                break;
            case "SearchAllItems":
                NodeList items = data.getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    Element item = (Element) items.item(i);
                    Element searched = field(item, args.get(2));
                    if (item.getAttribute("class").equals(args.get(1)) && searched != null
                            && searched.getAttribute("value").toLowerCase().contains(args.get(3).toLowerCase())) {
                        addItem(root, item);
                    }
                }
                break;
            case "GetLastXChannelReadings":
                List<Element> readings = readings(item(args.get(1), args.get(2)));
                int count = Integer.parseInt(args.get(3));
                for (Element reading : readings.subList(Math.max(0, readings.size() - count), readings.size())) {
                    root.appendChild(root.getOwnerDocument().importNode(reading, false));
                }
                break;
            case "AddReadingToChannel":
                addReading(item(args.get(1), args.get(2)), args.get(3), args.get(4), args.get(5),
                        Boolean.parseBoolean(args.get(6)));
                break;
            case "AddDocument":
                Element document = add(item(args.get(1), args.get(2)), "document");
                int id = nextDocumentId++;
                document.setAttribute("id", Integer.toString(id));
                document.setAttribute("filename", "photo" + id + ".jpg");
                document.setAttribute("mimeType", "image/jpeg");
                document.setAttribute("data", args.get(3));
                break;
            case "GetDocumentsForItem":
                for (Element stored : children(item(args.get(1), args.get(2)), "document")) {
                    if (stored.getAttribute("mimeType").startsWith(args.get(3))) {
                        add(root, "document").setAttribute("id", stored.getAttribute("id"));
                    }
                }
                break;
            case "GetDocumentForItem":
                for (Element stored : children(item(args.get(1), args.get(2)), "document")) {
                    if (stored.getAttribute("id").equals(args.get(3))) {
                        root.appendChild(root.getOwnerDocument().importNode(stored, false));
                    }
                }
                break;
            default:
                throw new Failure(1, "Unknown command " + name);
        }
    }

    /**
     * Where the channel takes meter readings and validation is asked for, a value below the latest
     * reading is refused; otherwise the reading is stored.
     */
    private void addReading(Element channel, String date, String status, String value, boolean validate) throws Failure {
        Element meterReadings = field(channel, "MeterReadings");
        List<Element> readings = readings(channel);
        if (validate && meterReadings != null && Boolean.parseBoolean(meterReadings.getAttribute("value"))
                && !readings.isEmpty()) {
            String last = readings.get(readings.size() - 1).getAttribute("value");
            if (Double.parseDouble(value) < Double.parseDouble(last)) {
                throw new Failure(4, "Reading " + value + " is lower than the last reading " + last);
            }
        }
        Element reading = add(channel, "reading");
        reading.setAttribute("date", date);
        reading.setAttribute("status", status);
        reading.setAttribute("value", value);
    }

    private Element item(String className, String id) throws Failure {
        NodeList items = data.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            if (item.getAttribute("id").equals(id) && (className == null || item.getAttribute("class").equals(className))) {
                return item;
            }
        }
        throw new Failure(3, "Item " + id + " not found");
    }

    /** The item's field of that name, ignoring case (the search asks for "name"), or null. */
    private static Element field(Element item, String fieldName) {
        for (Element field : children(item, "field")) {
            if (field.getAttribute("fieldName").equalsIgnoreCase(fieldName)) {
                return field;
            }
        }
        return null;
    }

    /** The channel's readings, oldest first. */
    private static List<Element> readings(Element channel) {
        List<Element> readings = children(channel, "reading");
        readings.sort(Comparator.comparingLong((Element r) -> Long.parseLong(r.getAttribute("date"))));
        return readings;
    }

    private static void addItem(Element root, Element item) {
        Element reply = add(root, "item");
        reply.setAttribute("id", item.getAttribute("id"));
        Element name = field(item, "Name");
        reply.setAttribute("name", name == null ? "" : name.getAttribute("value"));
    }

    private static Element add(Element parent, String tag) {
        Element element = parent.getOwnerDocument().createElement(tag);
        parent.appendChild(element);
        return element;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                found.add((Element) n);
            }
        }
        return found;
    }
}
