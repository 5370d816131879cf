// Stand-in for the game's account server, which is not part of this app: an HTTP server on localhost that keeps
// accounts in memory and answers register, login and the real-name check of a session as HttpManager asks for them.
// Any other request, the network time that HttpManager reads through the http.proxyHost setting among them, gets an
// empty page with this server's Date header.
package accountserver;

import com.google.gson.Gson;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer extends NanoHTTPD {
    public static final int PORT = 18080;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> idCards = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public AccountServer() {
        super("localhost", PORT);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Map<String, String> query = session.getParms();
        String account = query.get("account");
        switch (session.getUri()) {
            case "/resign":
                if (passwords.putIfAbsent(account, query.get("password")) != null) {
                    return answer(1, "账号已存在", null);
                }
                idCards.put(account, "");
                return answer(0, "", newSession(account));
            case "/login":
                if (!query.get("password").equals(passwords.get(account))) {
                    return answer(1, "账号或密码错误", null);
                }
                return answer(0, "", newSession(account));
            case "/verification":
                String idCard = query.get("idCard");
                account = sessions.get(query.get("sid"));
                if (account == null) {
                    return answer(1, "登录已失效", null);
                }
                if (idCard.length() != 18) {
                    return answer(1, "身份证号码格式错误", null);
                }
                idCards.put(account, idCard);
                return answer(0, "", null);
            default:
                return newFixedLengthResponse("");
        }
    }

    private Map<String, String> newSession(String account) {
        Map<String, String> data = new HashMap<>();
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, account);
        data.put("sid", sid);
        data.put("idCard", idCards.get(account));
        return data;
    }

    private Response answer(int status, String msg, Map<String, String> data) {
        Map<String, Object> body = new HashMap<>();
        body.put("status", status);
        body.put("msg", msg);
        body.put("data", data);
        return newFixedLengthResponse(Response.Status.OK, "application/json; charset=UTF-8", new Gson().toJson(body));
    }

    public static void main(String[] args) throws IOException {
        new AccountServer().start(SOCKET_READ_TIMEOUT, false);
        System.out.println("Account server stand-in on http://localhost:" + PORT + "/");
    }
}
