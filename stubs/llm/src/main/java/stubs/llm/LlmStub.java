/*
 * Stand-in for the LLM and embedding APIs the programs call (OpenAI, DeepSeek, Azure OpenAI,
 * DashScope), one HTTP server on 127.0.0.1 (port from "llm.stub.port", default 18080), and the same
 * over HTTPS (port from "llm.stub.tls-port", default 18443) for the Azure client, which sends its
 * key over HTTPS only. Its self-signed certificate for 127.0.0.1 is made with the JDK's keytool
 * into the PKCS12 file "llm.stub.keystore" (default: llm-stub-tls.p12 in the temporary folder,
 * password "changeit"); clients trust it with -Djavax.net.ssl.trustStore=that file.
 * Embeddings are computed from the text: character bigrams and words hashed into the model's
 * dimension, plus one part common to all texts, L2-normalised. A chat answers with the tool
 * result when the last message is one; calls an offered tool (the time tool when the user asks
 * for the time or date, else another one, its required string arguments filled with the user's
 * text); else replies with the first rule of rules.json whose regex matches the prompt (system
 * messages and the last user message), its groups filled in; else echoes the user.
 */
package stubs.llm;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LlmStub {

    static final ObjectMapper JSON = new ObjectMapper();

    static final Pattern TIME_QUESTION = Pattern.compile("(?i)几点|时间|日期|几号|星期几|\\btime\\b|\\bdate\\b|today");

    static final Pattern TIME_TOOL = Pattern.compile("(?i)time|date|时间|日期");

    record Rule(Pattern regex, String reply) {
    }

    record Message(String role, String text) {
    }

    record Tool(String name, String description, JsonNode parameters) {
    }

    /** Either a text answer or a call of one tool. */
    record Answer(String text, String toolName, String toolArguments) {
    }

    final List<Rule> rules;

    LlmStub(List<Rule> rules) {
        this.rules = rules;
    }

    public static final String KEYSTORE_PASSWORD = "changeit";

    public static HttpServer start(int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /**
     * The HTTPS server, its certificate in the keystore file (made when missing).
     */
    public static HttpsServer startTls(int port, File keystore) throws IOException, GeneralSecurityException, InterruptedException {
        if (!keystore.exists()) {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12",
                    "-storepass", KEYSTORE_PASSWORD, "-alias", "llm-stub", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost").inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed to make " + keystore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        serve(server);
        return server;
    }

    public static File defaultKeystore() {
        return new File(System.getProperty("llm.stub.keystore",
                new File(System.getProperty("java.io.tmpdir"), "llm-stub-tls.p12").getPath()));
    }

    private static <S extends HttpServer> S serve(S server) throws IOException {
        LlmStub stub = new LlmStub(loadRules());
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("llm.stub.port", "18080"));
        int tlsPort = Integer.parseInt(System.getProperty("llm.stub.tls-port", "18443"));
        start(port);
        startTls(tlsPort, defaultKeystore());
        System.out.println("LLM stand-in: http://127.0.0.1:" + port + " and https://127.0.0.1:" + tlsPort
                + " (certificate in " + defaultKeystore() + ")");
    }

    static List<Rule> loadRules() throws IOException {
        try (InputStream in = LlmStub.class.getResourceAsStream("/rules.json")) {
            List<Map<String, String>> raw = JSON.readValue(in, new TypeReference<>() {
            });
            List<Rule> rules = new ArrayList<>();
            for (Map<String, String> r : raw) {
                rules.add(new Rule(Pattern.compile(r.get("regex"), Pattern.DOTALL), r.get("reply")));
            }
            return rules;
        }
    }

    /**
     * No route checks an API key or Authorization header, so any key or none is accepted, whereas
     * the real services reject a missing or wrong key with 401.
     */
    void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            JsonNode body = JSON.readTree(exchange.getRequestBody().readAllBytes());
            if (body == null || body.isMissingNode()) {
                body = JSON.createObjectNode();
            }
            // Routes only by the ending of the path, so any Azure deployment name and any
            // api-version query are accepted, where Azure OpenAI rejects unknown deployments.
            if (path.endsWith("/embeddings")) {
                send(exchange, openAiEmbeddings(body));
            } else if (path.endsWith("/chat/completions")) {
                openAiChat(exchange, body);
            } else if (path.endsWith("/text-embedding")) {
                send(exchange, dashScopeEmbeddings(body));
            } else if (path.endsWith("/generation")) {
                dashScopeChat(exchange, body);
            } else {
                byte[] bytes = ("{\"error\":{\"message\":\"no such path " + path + "\"}}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(404, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // ---------------------------------------------------------------- embeddings

    static int dimensions(String model) {
        if (model == null) {
            return 1536;
        }
        if (model.contains("3-large")) {
            return 3072;
        }
        if (model.matches("text-embedding-v[34]")) {
            return 1024;
        }
        return 1536;
    }

    static float[] embed(String text, int dimensions) {
        float[] vector = new float[dimensions];
        // a part common to every text, as real embeddings have: no two texts are orthogonal
        vector[0] = 1;
        String t = text == null ? "" : text.toLowerCase();
        for (int i = 0; i + 1 < t.length(); i++) {
            add(vector, t.substring(i, i + 2));
        }
        for (String word : t.split("[^\\p{L}\\p{N}_]+")) {
            if (!word.isEmpty()) {
                add(vector, "w:" + word);
            }
        }
        double norm = 0;
        for (float v : vector) {
            norm += v * v;
        }
        for (int i = 0; i < vector.length; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }

    static void add(float[] vector, String feature) {
        int h = feature.hashCode() * 0x9E3779B1;
        vector[Math.floorMod(h ^ (h >>> 15), vector.length)] += 1;
    }

    /**
     * Takes each array element as its own text, so a token-id array, which the OpenAI API also
     * accepts as one input, gives one embedding per number here.
     */
    static List<String> texts(JsonNode input) {
        List<String> texts = new ArrayList<>();
        if (input.isArray()) {
            input.forEach(n -> texts.add(n.asText()));
        } else {
            texts.add(input.asText());
        }
        return texts;
    }

    ObjectNode openAiEmbeddings(JsonNode body) {
        String model = body.path("model").asText(null);
        int dimensions = body.path("dimensions").asInt(dimensions(model));
        boolean base64 = "base64".equals(body.path("encoding_format").asText());
        ObjectNode response = JSON.createObjectNode().put("object", "list").put("model", model);
        ArrayNode data = response.putArray("data");
        int tokens = 0;
        List<String> texts = texts(body.path("input"));
        for (int i = 0; i < texts.size(); i++) {
            float[] vector = embed(texts.get(i), dimensions);
            ObjectNode item = data.addObject().put("object", "embedding").put("index", i);
            if (base64) {
                ByteBuffer buffer = ByteBuffer.allocate(vector.length * 4).order(ByteOrder.LITTLE_ENDIAN);
                for (float v : vector) {
                    buffer.putFloat(v);
                }
                item.put("embedding", Base64.getEncoder().encodeToString(buffer.array()));
            } else {
                ArrayNode values = item.putArray("embedding");
                for (float v : vector) {
                    values.add(v);
                }
            }
            tokens += tokens(texts.get(i));
        }
        response.putObject("usage").put("prompt_tokens", tokens).put("total_tokens", tokens);
        return response;
    }

    ObjectNode dashScopeEmbeddings(JsonNode body) {
        int dimensions = body.path("parameters").path("dimension").asInt(dimensions(body.path("model").asText(null)));
        ObjectNode response = JSON.createObjectNode().put("request_id", UUID.randomUUID().toString());
        ArrayNode embeddings = response.putObject("output").putArray("embeddings");
        int tokens = 0;
        List<String> texts = texts(body.path("input").path("texts"));
        for (int i = 0; i < texts.size(); i++) {
            ArrayNode values = embeddings.addObject().put("text_index", i).putArray("embedding");
            for (float v : embed(texts.get(i), dimensions)) {
                values.add(v);
            }
            tokens += tokens(texts.get(i));
        }
        response.putObject("usage").put("total_tokens", tokens);
        return response;
    }

    // ---------------------------------------------------------------- chat

    static String text(JsonNode content) {
        if (content.isArray()) {
            StringBuilder sb = new StringBuilder();
            content.forEach(part -> sb.append(part.path("text").asText("")));
            return sb.toString();
        }
        return content.isNull() || content.isMissingNode() ? "" : content.asText();
    }

    static List<Message> messages(JsonNode messages) {
        List<Message> result = new ArrayList<>();
        messages.forEach(m -> result.add(new Message(m.path("role").asText(), text(m.path("content")))));
        return result;
    }

    static List<Tool> tools(JsonNode tools) {
        List<Tool> result = new ArrayList<>();
        tools.forEach(t -> {
            JsonNode f = t.path("function");
            result.add(new Tool(f.path("name").asText(), f.path("description").asText(""), f.path("parameters")));
        });
        return result;
    }

    Answer answer(List<Message> messages, List<Tool> tools) {
        Message last = messages.isEmpty() ? new Message("user", "") : messages.get(messages.size() - 1);
        if ("tool".equals(last.role()) || "function".equals(last.role())) {
            // a tool that returned a string hands it over as a JSON string
            String result = last.text();
            try {
                JsonNode node = JSON.readTree(result);
                if (node != null && node.isTextual()) {
                    result = node.asText();
                }
            } catch (IOException notJson) {
                // the result as it came
            }
            return new Answer(result, null, null);
        }
        String user = "";
        StringBuilder prompt = new StringBuilder();
        for (Message m : messages) {
            if ("user".equals(m.role())) {
                user = m.text();
            } else if ("system".equals(m.role())) {
                prompt.append(m.text()).append('\n');
            }
        }
        prompt.append(user);
        if (!tools.isEmpty()) {
            boolean asksTime = user.length() < 200 && TIME_QUESTION.matcher(user).find();
            Tool chosen = null;
            for (Tool tool : tools) {
                boolean timeTool = TIME_TOOL.matcher(tool.name() + " " + tool.description()).find();
                if (timeTool == asksTime) {
                    chosen = tool;
                    break;
                }
            }
            if (chosen != null) {
                ObjectNode arguments = JSON.createObjectNode();
                for (JsonNode required : chosen.parameters().path("required")) {
                    String name = required.asText();
                    if ("string".equals(chosen.parameters().path("properties").path(name).path("type").asText("string"))) {
                        arguments.put(name, user);
                    }
                }
                return new Answer(null, chosen.name(), arguments.toString());
            }
        }
        for (Rule rule : rules) {
            Matcher matcher = rule.regex().matcher(prompt);
            if (matcher.find()) {
                String reply = rule.reply();
                for (int g = matcher.groupCount(); g >= 1; g--) {
                    reply = reply.replace("$" + g, matcher.group(g) == null ? "" : matcher.group(g).trim());
                }
                return new Answer(reply, null, null);
            }
        }
        return new Answer(user, null, null);
    }

    /**
     * Usage counts are half the character count, at least 1, rather than the tokenizer counts the
     * real services report: a 10-character message counts 5, a 1-character one counts 1.
     */
    static int tokens(String text) {
        return text == null ? 0 : Math.max(1, text.length() / 2);
    }

    static List<String> pieces(String text) {
        List<String> pieces = new ArrayList<>();
        int size = Math.max(1, text.length() / 3);
        for (int i = 0; i < text.length(); i += size) {
            pieces.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        if (pieces.isEmpty()) {
            pieces.add("");
        }
        return pieces;
    }

    static ObjectNode assistantMessage(Answer answer) {
        ObjectNode message = JSON.createObjectNode().put("role", "assistant");
        if (answer.toolName() == null) {
            message.put("content", answer.text());
        } else {
            message.put("content", "");
            ObjectNode call = message.putArray("tool_calls").addObject();
            call.put("id", "call_" + UUID.randomUUID().toString().replace("-", "")).put("type", "function");
            call.putObject("function").put("name", answer.toolName()).put("arguments", answer.toolArguments());
        }
        return message;
    }

    void openAiChat(HttpExchange exchange, JsonNode body) throws IOException {
        List<Message> messages = messages(body.path("messages"));
        Answer answer = answer(messages, tools(body.path("tools")));
        String finish = answer.toolName() == null ? "stop" : "tool_calls";
        String id = "chatcmpl-" + UUID.randomUUID();
        long created = System.currentTimeMillis() / 1000;
        String model = body.path("model").asText("stub");
        int promptTokens = messages.stream().mapToInt(m -> tokens(m.text())).sum();
        int completionTokens = tokens(answer.text());
        ObjectNode usage = JSON.createObjectNode().put("prompt_tokens", promptTokens)
                .put("completion_tokens", completionTokens).put("total_tokens", promptTokens + completionTokens);
        // Parameters such as n, temperature and max_tokens are ignored: there is always one
        // choice, and the same messages and tools always get the same answer.
        if (!body.path("stream").asBoolean(false)) {
            ObjectNode response = JSON.createObjectNode().put("id", id).put("object", "chat.completion")
                    .put("created", created).put("model", model);
            response.putArray("choices").addObject().put("index", 0).put("finish_reason", finish)
                    .set("message", assistantMessage(answer));
            response.set("usage", usage);
            send(exchange, response);
            return;
        }
        List<ObjectNode> chunks = new ArrayList<>();
        if (answer.toolName() == null) {
            for (String piece : pieces(answer.text())) {
                ObjectNode delta = JSON.createObjectNode().put("role", "assistant").put("content", piece);
                chunks.add(delta);
            }
        } else {
            // The whole tool call, arguments included, goes out in one delta, while OpenAI streams
            // may spread the arguments over several chunks.
            ObjectNode delta = assistantMessage(answer);
            ((ObjectNode) delta.path("tool_calls").get(0)).put("index", 0);
            chunks.add(delta);
        }
        List<String> events = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            ObjectNode chunk = JSON.createObjectNode().put("id", id).put("object", "chat.completion.chunk")
                    .put("created", created).put("model", model);
            ObjectNode choice = chunk.putArray("choices").addObject().put("index", 0);
            choice.set("delta", chunks.get(i));
            if (i == chunks.size() - 1) {
                choice.put("finish_reason", finish);
                // Usage always rides on the last content chunk, while OpenAI sends usage only when
                // stream_options.include_usage is set, and then in an extra final chunk with empty
                // choices.
                chunk.set("usage", usage);
            } else {
                choice.putNull("finish_reason");
            }
            events.add(chunk.toString());
        }
        events.add("[DONE]");
        sendEvents(exchange, events);
    }

    void dashScopeChat(HttpExchange exchange, JsonNode body) throws IOException {
        List<Message> messages = messages(body.path("input").path("messages"));
        Answer answer = answer(messages, tools(body.path("parameters").path("tools")));
        String finish = answer.toolName() == null ? "stop" : "tool_calls";
        String requestId = UUID.randomUUID().toString();
        int inputTokens = messages.stream().mapToInt(m -> tokens(m.text())).sum();
        int outputTokens = tokens(answer.text());
        ObjectNode usage = JSON.createObjectNode().put("input_tokens", inputTokens)
                .put("output_tokens", outputTokens).put("total_tokens", inputTokens + outputTokens);
        boolean stream = "enable".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-DashScope-SSE"))
                || body.path("stream").asBoolean(false);
        List<ObjectNode> messagesOut = new ArrayList<>();
        if (stream && answer.toolName() == null) {
            for (String piece : pieces(answer.text())) {
                messagesOut.add(JSON.createObjectNode().put("role", "assistant").put("content", piece));
            }
        } else {
            messagesOut.add(assistantMessage(answer));
        }
        List<String> events = new ArrayList<>();
        for (int i = 0; i < messagesOut.size(); i++) {
            ObjectNode response = JSON.createObjectNode().put("request_id", requestId);
            ObjectNode choice = response.putObject("output").putArray("choices").addObject();
            choice.put("finish_reason", i == messagesOut.size() - 1 ? finish : "null");
            choice.set("message", messagesOut.get(i));
            response.set("usage", usage);
            events.add(response.toString());
        }
        if (stream) {
            sendEvents(exchange, events);
        } else {
            byte[] bytes = events.get(0).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    static void send(HttpExchange exchange, JsonNode response) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(response);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    static void sendEvents(HttpExchange exchange, List<String> events) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", "text/event-stream;charset=UTF-8");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        for (String event : events) {
            out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
