// A stand-in for the Consul agent's HTTP API on localhost:8500: keeps services in memory, serves only the calls this
// library and Spring Cloud Consul make.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsulAgent {

    private static final String TEXT = "\"([^\"]*)";
    // id -> {name, tags, the service's JSON}
    private static final Map<String, String[]> services = new TreeMap<>();
    private static int index = 1;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8500), 0);
        server.createContext("/", ConsulAgent::handle);
        server.start();
        System.out.println("Consul agent stand-in on localhost:8500");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes());
        Map<String, String> answer = new TreeMap<>();
        int status = 200;
        // Only Name, ID, Tags, Address and Port are read; a Check in the body is ignored, where
        // the real agent would register that health check too.
        if (call.equals("PUT /v1/agent/service/register")) {
            String name = field(body, "Name", TEXT, "");
            String id = field(body, "ID", TEXT, name);
            String tags = field(body, "Tags", "(\\[[^\\]]*\\])", "[]");
            services.put(id, new String[] {name, tags, String.format("{\"ID\":\"%s\",\"Service\":\"%s\",\"Tags\":%s,\"Address\":\"%s\",\"Port\":%s}",
                    id, name, tags, field(body, "Address", TEXT, ""), field(body, "Port", "(\\d+)", "0"))});
            index++;
        } else if (call.startsWith("PUT /v1/agent/service/deregister/")) {
            services.remove(call.substring(call.lastIndexOf('/') + 1));
            index++;
        } else if (call.equals("GET /v1/agent/services")) {
            services.forEach((id, service) -> answer.put(id, service[2]));
        } else if (call.equals("GET /v1/catalog/services")) {
            services.values().forEach(service -> answer.put(service[0], service[1]));
            exchange.getResponseHeaders().add("X-Consul-Index", "" + index);
        } else {
            status = 404;
        }
        System.out.println(call + " -> " + status);
        StringJoiner json = new StringJoiner(",", "{", "}");
        answer.forEach((key, value) -> json.add("\"" + key + "\":" + value));
        byte[] bytes = json.toString().getBytes();
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    // The key's value in the JSON body, or the fallback.
    private static String field(String body, String key, String value, String fallback) {
        Matcher matcher = Pattern.compile("\"" + key + "\":\\s*" + value).matcher(body);
        return matcher.find() ? matcher.group(1) : fallback;
    }
}
