/*
 * Imitates the conversion service within one process: UploadFile decodes the file, records a
 * RUNNING job and queues its conversion on the single worker, and CheckMobileStatuses reads each
 * job's state. A FULL job's Url points back to GET /result/ on this same loopback server. Nothing
 * outlives the process, because start and stop both empty the job table.
 */
package conversionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the remote conversion server that the app's SoapHelper talks to. It answers the
 * SOAP 1.1 operations UploadFile and CheckMobileStatuses at any path, converts each upload on one
 * worker thread with Converter, and serves results by GET at /result/JOBID.EXT. Only 127.0.0.1.
 */
public class ConversionServer {
    /**
     * The port in the app's server_url setting (src/main/res/values/settings.xml).
     */
    public static final int DEFAULT_PORT = 8089;
    private static final String NAMESPACE = "http://tempuri.org/";

    /**
     * RUNNING until the worker has converted the upload; then FULL with a result, or FAILED.
     */
    private static class Job {
        volatile String mStatus = "RUNNING";
        volatile Converter.Result mResult;
    }

    /**
     * Jobs live only in this map, so after a start or stop, ids from before are unknown and are
     * left out of status answers.
     */
    private static final Map<String, Job> sJobs = new ConcurrentHashMap<>();
    private static HttpServer sServer;
    private static ExecutorService sWorker;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Conversion server on " + baseUrl());
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        sServer.createContext("/", ConversionServer::handle);
        sWorker = Executors.newSingleThreadExecutor();
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sWorker.shutdownNow();
            sServer = null;
        }
        sJobs.clear();
    }

    /**
     * The single conversion thread. A job stays RUNNING while it waits here, so a test that queues
     * a blocking task first can hold the next upload in RUNNING.
     */
    public static ExecutorService worker() {
        return sWorker;
    }

    private static String baseUrl() {
        return "http://127.0.0.1:" + sServer.getAddress().getPort();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/result/")) {
                sendResult(exchange, path.substring("/result/".length()));
                return;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            Element body = (Element) document.getElementsByTagNameNS("*", "Body").item(0);
            Element operation = (Element) body.getElementsByTagNameNS(NAMESPACE, "*").item(0);
            String answer;
            if (operation.getLocalName().equals("UploadFile")) {
                answer = "<UploadFileResult>" + upload(operation) + "</UploadFileResult>";
            } else if (operation.getLocalName().equals("CheckMobileStatuses")) {
                answer = "<CheckMobileStatusesResult>" + statuses(operation) + "</CheckMobileStatusesResult>";
            } else {
                throw new IllegalArgumentException("Unknown operation " + operation.getLocalName());
            }
            send(exchange, 200, "text/xml; charset=utf-8", envelope("<" + operation.getLocalName()
                    + "Response xmlns=\"" + NAMESPACE + "\">" + answer + "</" + operation.getLocalName() + "Response>"));
        } catch (Exception e) {
            send(exchange, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + escape(String.valueOf(e)) + "</faultstring></soap:Fault>"));
        } finally {
            exchange.close();
        }
    }

    private static boolean upload(Element operation) {
        String jobId = text(operation, "jobID");
        String extension = text(operation, "extension");
        String conversionType = text(operation, "conversionType");
        byte[] input = Base64.getMimeDecoder().decode(text(operation, "fileData"));
        // An upload without a jobID answers false and queues nothing.
        if (jobId.isEmpty()) {
            return false;
        }
        Job job = new Job();
        sJobs.put(jobId, job);
        sWorker.execute(() -> {
            try {
                job.mResult = Converter.convert(input, extension, conversionType);
                job.mStatus = "FULL";
            } catch (Exception e) {
                job.mStatus = "FAILED";
            }
        });
        return true;
    }

    /**
     * One JobStatus per job id this server knows; unknown ids are left out, so the app sees a
     * count that differs from what it sent.
     */
    private static String statuses(Element operation) {
        StringBuilder answer = new StringBuilder();
        NodeList ids = operation.getElementsByTagNameNS(NAMESPACE, "string");
        for (int i = 0; i < ids.getLength(); i++) {
            String jobId = ids.item(i).getTextContent().trim();
            Job job = sJobs.get(jobId);
            if (job == null) {
                continue;
            }
            String status = job.mStatus;
            String url = status.equals("FULL") ? baseUrl() + "/result/" + jobId + "." + job.mResult.extension : "";
            answer.append("<JobStatus><JobID>").append(escape(jobId)).append("</JobID><Status>").append(status)
                    .append("</Status><Url>").append(escape(url)).append("</Url></JobStatus>");
        }
        return answer.toString();
    }

    private static void sendResult(HttpExchange exchange, String name) throws IOException {
        int dot = name.lastIndexOf('.');
        Job job = dot < 0 ? null : sJobs.get(name.substring(0, dot));
        if (job == null || job.mResult == null || !name.substring(dot + 1).equals(job.mResult.extension)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, job.mResult.data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(job.mResult.data);
        }
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagNameNS(NAMESPACE, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static String envelope(String content) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + content + "</soap:Body></soap:Envelope>";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
