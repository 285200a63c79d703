/*
 * Stand-in for the portal search server, the outside product (not part of this project) that the
 * server's IMPSArchive submits its archive documents to and reads poll archives back from. It
 * listens for HTTP POSTs on loopback; each body is a SOIF stream: an RDMHEADER whose rdm-type is
 * rd-submit-request (then Request objects, whose submit-operation update or delete applies to the
 * documents that follow them) or rd-request (then RDMQUERY objects, each with a scope). It keeps
 * the documents by URL, in memory and, with --file, in a SOIF file read again at start. A query
 * returns, in the order they were first stored, the documents whose URL or some attribute value
 * contains the scope, ignoring case. Every reply starts with an RDMHEADER, which carries
 * rdm-error-message when the request could not be read.
 */
package com.meltatra.im.stubs.search;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.portal.search.soif.SOIF;
import com.sun.portal.search.soif.SOIFInputStream;
import com.sun.portal.search.soif.SOIFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SearchServer implements HttpHandler {

    private final Map<String, SOIF> docs = new LinkedHashMap<>();
    private final String file;

    /**
     * @param file where the documents are kept, or null for memory only
     */
    public SearchServer(String file) throws IOException {
        this.file = file;
        if (file != null && new File(file).exists()) {
            SOIFInputStream in = new SOIFInputStream(file);
            for (SOIF s; (s = in.readSOIF()) != null;) {
                docs.put(s.getURL(), s);
            }
            in.close();
        }
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        List<SOIF> reply = new ArrayList<>();
        try {
            SOIFInputStream in = new SOIFInputStream(ex.getRequestBody());
            SOIF hdr = in.readSOIF();
            String type = hdr == null ? null : hdr.getValue("rdm-type");
            if (hdr == null || !hdr.getSchemaName().equalsIgnoreCase("RDMHEADER")) {
                reply.add(error("RDMHEADER expected"));
            } else if ("rd-submit-request".equals(type)) {
                reply.add(header("rd-submit-response"));
                boolean delete = false;
                for (SOIF s; (s = in.readSOIF()) != null;) {
                    if (s.getSchemaName().equalsIgnoreCase("Request")) {
                        delete = "delete".equalsIgnoreCase(s.getValue("submit-operation"));
                    } else if (delete) {
                        docs.remove(s.getURL());
                    } else {
                        docs.put(s.getURL(), s);
                    }
                }
                save();
            } else if ("rd-request".equals(type)) {
                reply.add(header("rd-response"));
                for (SOIF q; (q = in.readSOIF()) != null;) {
                    // This stub matches the scope as plain text, ignoring case, where the portal
                    // search server reads it as a query in its own search syntax.
                    if (q.getSchemaName().equalsIgnoreCase("RDMQUERY") && q.getValue("scope") != null) {
                        reply.addAll(search(q.getValue("scope").toLowerCase()));
                    }
                }
            } else {
                reply.add(error("unknown rdm-type " + type));
            }
        } catch (IOException | RuntimeException e) {
            reply.clear();
            reply.add(error(e.toString()));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (SOIF s : reply) {
            b.write(s.toByteArray());
        }
        ex.getResponseHeaders().set("Content-Type", "application/x-soif; charset=UTF-8");
        ex.sendResponseHeaders(200, b.size());
        try (OutputStream out = ex.getResponseBody()) {
            b.writeTo(out);
        }
    }

    private List<SOIF> search(String term) {
        List<SOIF> found = new ArrayList<>();
        for (SOIF s : docs.values()) {
            boolean match = s.getURL().toLowerCase().contains(term);
            for (String a : s.getAttributes()) {
                String v;
                for (int i = 0; !match && (v = s.getValue(a, i)) != null; i++) {
                    match = v.toLowerCase().contains(term);
                }
            }
            if (match) {
                found.add(s);
            }
        }
        return found;
    }

    private void save() throws IOException {
        if (file != null) {
            SOIFOutputStream out = new SOIFOutputStream(new FileOutputStream(file));
            for (SOIF s : docs.values()) {
                out.write(s);
            }
            out.close();
        }
    }

    private static SOIF header(String type) {
        SOIF h = new SOIF("RDMHEADER", "-");
        h.insert("rdm-type", type);
        return h;
    }

    private static SOIF error(String message) {
        SOIF h = header("rd-error");
        h.insert("rdm-error-message", message);
        return h;
    }

    /**
     * Starts serving on the loopback port (0: any free one).
     */
    public static HttpServer start(int port, String file) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", new SearchServer(file));
        http.start();
        return http;
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String file = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (args[i].equals("--file") && i + 1 < args.length) {
                file = args[++i];
            } else {
                System.err.println("usage: SearchServer [--port N] [--file DOCUMENTS.soif]");
                System.exit(2);
            }
        }
        HttpServer http = start(port, file);
        System.out.println("portal search stand-in listening on http://127.0.0.1:"
                + http.getAddress().getPort() + "/portal/search");
    }
}
