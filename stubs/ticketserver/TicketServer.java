/*
 * Stand-in for the ticket server: a small working replacement on the JDK's com.sun.net.httpserver
 * alone. It serves on localhost at the port, paths, parameter and field names of the app's
 * strings.xml (generate_ticket_url, get_ticket_info_url, ..._para_..., return_result_para_...).
 * Run from the project's root: java stubs/ticketserver/TicketServer.java [path/to/strings.xml]
 */
package ticketserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TicketServer {

    /** A shop that hands out queue tickets, numbered from 1. */
    static class Shop {
        final String name, address, terms;
        final List<Ticket> tickets = new ArrayList<>();

        Shop(String name, String address, String terms) {
            this.name = name;
            this.address = address;
            this.terms = terms;
        }
    }

    static class Ticket {
        final Shop shop;
        final int number;
        final String issued;

        Ticket(Shop shop, int number, String issued) {
            this.shop = shop;
            this.number = number;
            this.issued = issued;
        }
    }

    /** The shops, by the k value of their tone. */
    final Map<Integer, Shop> shops = new HashMap<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, String> strings = new HashMap<>();
    private final HttpServer server;

    public TicketServer(File stringsXml) throws Exception {
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stringsXml)
                .getElementsByTagName("string");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            strings.put(e.getAttribute("name"), e.getTextContent());
        }
        shops.put(1, new Shop("Harbour Bakery", "1 Quay Street", "Tickets are kept for 15 minutes after their call."));
        shops.put(24, new Shop("Corner Pharmacy", "24 Market Square", "Please have your prescription ready."));
        shops.put(48, new Shop("Post Office", "48 Station Road", "One ticket serves one parcel."));

        URI generate = URI.create(strings.get("generate_ticket_url"));
        URI info = URI.create(strings.get("get_ticket_info_url"));
        server = HttpServer.create(new InetSocketAddress("localhost", generate.getPort()), 0);
        server.createContext(generate.getPath(), exchange -> answer(exchange, generate(query(exchange))));
        server.createContext(info.getPath(), exchange -> answer(exchange, info(query(exchange))));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String name(String key) {
        return strings.get(key);
    }

    /** Gives the next ticket of the shop that token_id names. */
    Map<String, String> generate(Map<String, String> query) {
        String token = query.get(name("generate_ticket_url_para_token_id"));
        Shop shop = null;
        try {
            shop = shops.get(Integer.parseInt(token));
        } catch (NumberFormatException e) {
            // not a k value: no shop
        }
        if (shop == null) {
            return error("No shop answers to token " + token);
        }
        Ticket ticket = new Ticket(shop, shop.tickets.size() + 1,
                new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        shop.tickets.add(ticket);
        String id = UUID.randomUUID().toString();
        tickets.put(id, ticket);
        Map<String, String> result = ok();
        result.put(name("return_result_para_ticket_id"), id);
        result.put(name("return_result_para_ticket_number"), String.valueOf(ticket.number));
        result.put(name("return_result_para_ticket_retrieve_date"), ticket.issued);
        return result;
    }

    /** The ticket's number and time, the number its shop serves now, and the shop. */
    Map<String, String> info(Map<String, String> query) {
        Ticket ticket = tickets.get(query.get(name("get_ticket_info_para_ticket_id")));
        if (ticket == null) {
            return error("No such ticket");
        }
        Map<String, String> result = ok();
        result.put(name("return_result_para_ticket_number"), String.valueOf(ticket.number));
        result.put(name("return_result_para_ticket_retrieve_date"), ticket.issued);
        // Nothing serves tickets here, so the shop serves its first waiting one.
        result.put(name("return_result_para_current_ticket_number"), String.valueOf(ticket.shop.tickets.get(0).number));
        result.put(name("return_result_para_shop_name"), ticket.shop.name);
        result.put(name("return_result_para_address"), ticket.shop.address);
        result.put(name("return_result_para_terms"), ticket.shop.terms);
        return result;
    }

    private Map<String, String> ok() {
        Map<String, String> result = new LinkedHashMap<>();
        result.put(name("return_result_para_status"), name("return_result_para_status_ok"));
        return result;
    }

    private Map<String, String> error(String message) {
        Map<String, String> result = new LinkedHashMap<>();
        result.put(name("return_result_para_status"), name("return_result_para_status_error"));
        result.put(name("return_result_para_error_msg"), message);
        return result;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    /** Sends {"result":{...}} as JSON. */
    private void answer(HttpExchange exchange, Map<String, String> result) throws IOException {
        StringBuilder json = new StringBuilder("{\"" + name("return_result_para_result") + "\":{");
        for (Map.Entry<String, String> field : result.entrySet()) {
            json.append(json.charAt(json.length() - 1) == '{' ? "" : ",")
                    .append('"').append(field.getKey()).append("\":\"")
                    .append(field.getValue().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        byte[] body = json.append("}}").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        TicketServer server = new TicketServer(new File(args.length > 0 ? args[0] : "src/main/res/values/strings.xml"));
        server.start();
        System.out.println("Ticket server on " + server.name("generate_ticket_url"));
    }
}
