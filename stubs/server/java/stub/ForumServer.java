/*
 * STAND-IN for the forum's server, which cannot be reached here: a small XML-RPC service over HTTP
 * on this machine (127.0.0.1, a free port) with only the methods the app calls. It serves a data
 * file (stubs/server/forum.json: forums, topics, users, conversations) and keeps changes in memory.
 * The Forum module's URL is pointed at it by the "ForumServer" setting. Every method takes the
 * session token ("" for a guest) first; refusals are faults with code 1 and a message.
 */
package stub;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

@SuppressWarnings("unchecked")
public class ForumServer implements AutoCloseable {
    public final Map<String, Object> info;
    public final List<Map<String, Object>> users, forums, topics, conversations;
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    private final WebServer web;

    public ForumServer(Path data) throws IOException {
        Map<String, Object> d = new Gson().fromJson(Files.readString(data), Map.class);
        info = (Map<String, Object>) d.get("info");
        users = (List<Map<String, Object>>) d.get("users");
        forums = (List<Map<String, Object>>) d.get("forums");
        topics = (List<Map<String, Object>>) d.get("topics");
        conversations = (List<Map<String, Object>>) d.get("conversations");
        long now = System.currentTimeMillis();
        for (Map<String, Object> c : conversations) {
            c.put("date", new Date(now - ((Number) c.remove("days")).longValue() * 86400000L));
        }
        web = new WebServer(0, InetAddress.getLoopbackAddress());
        web.getXmlRpcServer().setHandlerMapping(method -> request -> {
            Object[] p = new Object[request.getParameterCount()];
            for (int i = 0; i < p.length; i++) p[i] = request.getParameter(i);
            synchronized (this) {
                return handle(method, p);
            }
        });
        web.start();
    }

    /** The base URL, e.g. http://127.0.0.1:41234 */
    public String url() {
        return "http://127.0.0.1:" + web.getPort();
    }

    @Override
    public void close() {
        web.shutdown();
    }

    private Object handle(String method, Object[] p) throws XmlRpcException {
        Map<String, Object> user = sessions.get(p[0]);
        switch (method) {
            case "forum.info":
                return info;
            case "forum.signIn":
                for (Map<String, Object> u : users) {
                    if (u.get("name").equals(p[1]) && u.get("password").equals(p[2])) {
                        String token = UUID.randomUUID().toString();
                        sessions.put(token, u);
                        return Map.of("token", token);
                    }
                }
                throw refuse("Wrong user name or password");
            case "forum.tree":
                List<Map<String, Object>> tree = new ArrayList<>();
                for (Map<String, Object> f : forums) {
                    Map<String, Object> node = new HashMap<>(f);
                    node.put("accessible", !Boolean.TRUE.equals(f.get("restricted")) || user != null && Boolean.TRUE.equals(user.get("staff")));
                    tree.add(node);
                }
                return tree;
            case "forum.topics":
                return filter(topics, t -> t.get("parent").equals(p[1]));
            case "forum.search":
                return filter(topics, t -> ((String) t.get("title")).toLowerCase().contains(((String) p[1]).toLowerCase()));
        }
        if (user == null) throw refuse("Sign in to see your conversations");
        List<Map<String, Object>> box = filter(conversations, c -> c.get("from").equals(user.get("name")) || ((List<?>) c.get("to")).contains(user.get("name")));
        box.sort((a, b) -> ((Date) b.get("date")).compareTo((Date) a.get("date")));
        switch (method) {
            case "forum.conversations":
                int from = Math.min((Integer) p[1] * (Integer) p[2], box.size());
                List<Map<String, Object>> page = new ArrayList<>();
                for (Map<String, Object> c : box.subList(from, Math.min(from + (Integer) p[2], box.size()))) {
                    Map<String, Object> people = new HashMap<>();
                    List<Object> names = new ArrayList<>((List<?>) c.get("to"));
                    names.add(c.get("from"));
                    for (Object name : names) {
                        people.put((String) name, Map.of("icon_url", "", "username", display(name).getBytes(StandardCharsets.UTF_8)));
                    }
                    page.add(Map.of("id", c.get("id"), "author", c.get("from"), "title", c.get("title"), "date", c.get("date"), "participants", people));
                }
                return page;
            case "forum.messages":
                for (Map<String, Object> c : box) {
                    if (!c.get("id").equals(p[1])) continue;
                    List<Map<String, Object>> messages = new ArrayList<>();
                    for (List<String> m : (List<List<String>>) c.get("messages")) {
                        messages.add(Map.of("author", display(m.get(0)), "date", c.get("date"), "text", m.get(1)));
                    }
                    return messages;
                }
                throw refuse("No such conversation");
            case "forum.newConversation":
                List<Object> to = new ArrayList<>(List.of((Object[]) p[1]));
                for (Object name : to) {
                    if (filter(users, u -> u.get("name").equals(name)).isEmpty()) throw refuse("No user named " + name);
                }
                String id = "c" + (conversations.size() + 1);
                conversations.add(new HashMap<>(Map.of("id", id, "from", user.get("name"), "to", to, "title", p[2], "date", new Date(),
                        "messages", List.of(List.of(user.get("name"), p[3])))));
                return id;
        }
        throw refuse("No method " + method);
    }

    private String display(Object name) {
        return (String) filter(users, u -> u.get("name").equals(name)).get(0).get("display");
    }

    private static List<Map<String, Object>> filter(List<Map<String, Object>> list, Predicate<Map<String, Object>> keep) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list) if (keep.test(m)) out.add(m);
        return out;
    }

    private static XmlRpcException refuse(String message) {
        return new XmlRpcException(1, message);
    }
}
