/*
 * Stand-in for the game's backend at HostUtil's hosts (sdk., account., pay.fennetra.com; all land
 * on this handler, which tells the calls apart by path). Written from what the SDK sends (form
 * POSTs, plus DeviceUtil.urlComParameters in the query) and reads back (Init, AnonymousLogin,
 * AutoLogin, BindAccount, SwitchAccount, GenOrder, SendToServer). State (devices, accounts,
 * provider identities, orders, verified purchases) lives in memory while the server runs.
 *
 * Data: <system property standin.data, default stubs/server>/backend.json, read once: the keys
 * /init hands out (weibo, Telteria "wilddog" url/id, wechatKey, base64publickey), the country flag
 * "fromcn", the Alipay app id, the product list "pay" and the private half of the purchase key.
 *
 * Country: /init answers "fromcn" from the system property standin.country when it is set ("1"
 * China, "0" elsewhere), else from the data file. It is read at every /init, so a run (or a test,
 * with System.setProperty) can change it.
 *
 * Provider identities (account types "2" Firebase, "3" Telteria): the identity is the account type
 * plus the provider's user id behind the "token" sent: for "3" the Telteria id token, looked up in
 * the Telteria stand-in of this process (app id "wilddogid" of the data file); for "2" the user_id
 * of the Firebase ID token (an unsigned JWT, as the Firebase stand-in mints it). An empty, unknown
 * or revoked token is refused with code "4". The "email" field is only a display value.
 *
 * Purchases: /verify/gp checks "signature" (SHA1withRSA, base64) over "orijson" with the key pair
 * of the data file, then reads "developerPayload" (an order id from /id/index, made for the
 * sending "account") and "productId" (that order's gpskuid) from it. The data file's "base64privatekey" is the private half, for
 * tests that play the store's side of a purchase; the handler itself signs Alipay order strings
 * with it.
 *
 * Result codes (any "result" other than "ok" carries one): "1" missing or bad parameter,
 * "2" unknown device, "3" identity already has another account (bind), "4" provider token refused
 * (login, bind, switch) or purchase already verified (/verify/gp), "5" unknown account,
 * "7" unknown product, "8" purchase signature or order does not match.
 *
 * Tests: failNext(path, code) makes the next request to path answer
 * {"result":"error","code":code}.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendHandler implements HttpHandler {

    private static final Map<String, String> s_failNext = new ConcurrentHashMap<>();
    private static JSONObject s_data = null;

    private static class Order {
        String account;
        JSONObject product;
        boolean verified = false;
    }

    private final SecureRandom m_random = new SecureRandom();
    private final Map<String, JSONObject> m_products = new HashMap<>();
    private final Set<String> m_devices = new HashSet<>();
    private final Set<String> m_accounts = new HashSet<>();
    // device id -> the device's anonymous (type "1") account
    private final Map<String, String> m_deviceAccounts = new HashMap<>();
    // "type|identity" -> account
    private final Map<String, String> m_identityAccounts = new HashMap<>();
    private final Map<String, Order> m_orders = new HashMap<>();
    private long m_nextAccount = 10000001;
    private long m_nextOrder = 1;

    public BackendHandler() {
        for (Object o : data().getJSONArray("pay")) {
            JSONObject product = (JSONObject) o;
            m_products.put(product.getString("id"), product);
        }
    }

    /** The next request to path (e.g. "/init") answers {"result":"error","code":code}. */
    public static void failNext(String path, String code) {
        s_failNext.put(path, code);
    }

    private static synchronized JSONObject data() {
        if (s_data == null) {
            try {
                String dir = System.getProperty("standin.data", "stubs/server");
                s_data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dir, "backend.json")), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("backend data file not readable", e);
            }
        }
        return s_data;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

            JSONObject reply;
            String failCode = s_failNext.remove(path);
            if (failCode != null) {
                reply = error(failCode);
            } else {
                synchronized (this) {
                    reply = route(path, params);
                }
            }
            byte[] body = (reply == null ? error("404") : reply).toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String path, Map<String, String> p) {
        switch (path) {
            case "/init":
                return init(p);
            case "/login/index":
                return login(p);
            case "/bind/index":
                return bind(p);
            case "/switch/index":
                return identityLogin(p);
            case "/id/index":
                return order(p);
            case "/alipaysandbox/orderinfo":
                return alipayOrderInfo(p);
            case "/verify/gp":
                return verifyGp(p);
            default:
                return null;
        }
    }

    /** newdevice=1 gets a new device id; a device id sent back later is kept as known. */
    private JSONObject init(Map<String, String> p) {
        String deviceId;
        if ("1".equals(p.get("newdevice"))) {
            deviceId = UUID.randomUUID().toString();
        } else {
            deviceId = p.get("deviceid");
            if (isEmpty(deviceId)) {
                return error("1");
            }
        }
        m_devices.add(deviceId);

        JSONObject data = data();
        String country = System.getProperty("standin.country");
        JSONObject reply = ok();
        reply.put("deviceid", deviceId);
        reply.put("fromcn", country != null ? Integer.parseInt(country.trim()) : data.getIntValue("fromcn"));
        for (String key : new String[]{"weiboappkey", "weiboredirecturl", "wilddogurl", "wilddogid", "base64publickey", "wechatKey"}) {
            reply.put(key, data.getString(key));
        }
        JSONArray pay = new JSONArray();
        for (Object o : data.getJSONArray("pay")) {
            JSONObject product = (JSONObject) o;
            JSONObject item = new JSONObject();
            for (String key : new String[]{"id", "gpskuid", "price", "cnprice", "currencycode"}) {
                item.put(key, product.getString(key));
            }
            pay.add(item);
        }
        reply.put("pay", pay);
        return reply;
    }

    /** Type "1": the device's account; types "2", "3": the provider identity's account. */
    private JSONObject login(Map<String, String> p) {
        String type = p.get("accounttype");
        if ("1".equals(type)) {
            String deviceId = p.get("deviceid");
            if (!m_devices.contains(deviceId)) {
                return error("2");
            }
            String account = m_deviceAccounts.get(deviceId);
            boolean isNew = account == null;
            if (isNew) {
                account = newAccount();
                m_deviceAccounts.put(deviceId, account);
            }
            return accountReply(account, isNew);
        }
        return identityLogin(p);
    }

    /** Finds or makes the account of a provider identity (login types "2", "3", and switch). */
    private JSONObject identityLogin(Map<String, String> p) {
        Object identity = identity(p);
        if (identity instanceof JSONObject) {
            return (JSONObject) identity;
        }
        String account = m_identityAccounts.get(identity);
        boolean isNew = account == null;
        if (isNew) {
            account = newAccount();
            m_identityAccounts.put((String) identity, account);
        }
        return accountReply(account, isNew);
    }

    /** Attaches a provider identity to the device's anonymous account. */
    private JSONObject bind(Map<String, String> p) {
        Object identity = identity(p);
        if (identity instanceof JSONObject) {
            return (JSONObject) identity;
        }
        String deviceId = p.get("deviceid");
        if (!m_devices.contains(deviceId)) {
            return error("2");
        }
        String account = m_deviceAccounts.get(deviceId);
        boolean isNew = account == null;
        String owner = m_identityAccounts.get(identity);
        if (owner != null && !owner.equals(account)) {
            return error("3");
        }
        if (isNew) {
            account = newAccount();
            m_deviceAccounts.put(deviceId, account);
        }
        m_identityAccounts.put((String) identity, account);
        return accountReply(account, isNew);
    }

    /** A Google Play order (/id/index): its id goes into the purchase as developer payload. */
    private JSONObject order(Map<String, String> p) {
        Object result = newOrder(p);
        if (result instanceof JSONObject) {
            return (JSONObject) result;
        }
        JSONObject reply = ok();
        reply.put("orderid", result);
        return reply;
    }

    /** An Alipay order, answered as the signed order string the Alipay client takes. */
    private JSONObject alipayOrderInfo(Map<String, String> p) {
        Object result = newOrder(p);
        if (result instanceof JSONObject) {
            return (JSONObject) result;
        }
        String orderId = (String) result;
        JSONObject biz = new JSONObject(true);
        biz.put("out_trade_no", orderId);
        biz.put("total_amount", m_orders.get(orderId).product.getString("cnprice"));
        biz.put("subject", p.get("subject"));
        biz.put("body", p.get("body"));
        biz.put("product_code", "QUICK_MSECURITY_PAY");

        Map<String, String> fields = new TreeMap<>();
        fields.put("app_id", data().getString("alipayappid"));
        fields.put("biz_content", biz.toJSONString());
        fields.put("charset", "utf-8");
        fields.put("method", "alipay.trade.app.pay");
        fields.put("sign_type", "RSA2");
        fields.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        fields.put("version", "1.0");
        StringBuilder content = new StringBuilder();
        StringBuilder info = new StringBuilder();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            String sep = content.length() == 0 ? "" : "&";
            content.append(sep).append(e.getKey()).append('=').append(e.getValue());
            info.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        info.append("&sign=").append(URLEncoder.encode(sign(content.toString(), "SHA256withRSA"), StandardCharsets.UTF_8));

        JSONObject reply = ok();
        reply.put("orderinfo", info.toString());
        return reply;
    }

    /** Returns the new order's id, or the error reply. */
    private Object newOrder(Map<String, String> p) {
        String account = p.get("account");
        if (!m_accounts.contains(account)) {
            return error("5");
        }
        JSONObject product = m_products.get(p.get("skusid"));
        if (product == null) {
            return error("7");
        }
        Order order = new Order();
        order.account = account;
        order.product = product;
        String orderId = String.format("%d%06d", System.currentTimeMillis(), m_nextOrder++);
        m_orders.put(orderId, order);
        return orderId;
    }

    /** Accepts a signed purchase of one of this account's orders, once. */
    private JSONObject verifyGp(Map<String, String> p) {
        String json = p.get("orijson");
        String signature = p.get("signature");
        if (isEmpty(json) || isEmpty(signature)) {
            return error("1");
        }
        if (!verify(json, signature)) {
            return error("8");
        }
        JSONObject purchase;
        try {
            purchase = JSON.parseObject(json);
        } catch (Exception e) {
            return error("1");
        }
        Order order = m_orders.get(purchase.getString("developerPayload"));
        if (order == null || !order.account.equals(p.get("account"))
                || !order.product.getString("gpskuid").equals(purchase.getString("productId"))) {
            return error("8");
        }
        if (order.verified) {
            return error("4");
        }
        order.verified = true;
        return ok();
    }

    /** "type|provider user id" of the sent token, or the error reply. */
    private static Object identity(Map<String, String> p) {
        String type = p.get("accounttype");
        String token = p.get("token");
        if (!("2".equals(type) || "3".equals(type))) {
            return error("1");
        }
        if (isEmpty(token)) {
            return error("4");
        }
        String user;
        if ("3".equals(type)) {
            user = TelteriaAuthHandler.userOfIdToken(data().getString("wilddogid"), token);
        } else {
            try {
                String[] parts = token.split("\\.");
                user = JSON.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getString("user_id");
            } catch (RuntimeException e) {
                user = null; // not a JWT
            }
        }
        return isEmpty(user) ? error("4") : type + "|" + user;
    }

    private String newAccount() {
        String account = String.valueOf(m_nextAccount++);
        m_accounts.add(account);
        return account;
    }

    private JSONObject accountReply(String account, boolean isNew) {
        byte[] token = new byte[16];
        m_random.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        JSONObject reply = ok();
        reply.put("account", account);
        reply.put("token", hex.toString());
        reply.put("isnew", isNew ? 1 : 0);
        return reply;
    }

    private static JSONObject ok() {
        JSONObject reply = new JSONObject();
        reply.put("result", "ok");
        return reply;
    }

    private static JSONObject error(String code) {
        JSONObject reply = new JSONObject();
        reply.put("result", "error");
        reply.put("code", code);
        return reply;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Decodes a query or form body into into; TelteriaAuthHandler uses it too. */
    static void parseForm(String form, Map<String, String> into) {
        if (isEmpty(form)) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String sign(String content, String algorithm) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(data().getString("base64privatekey"))));
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(key);
            signer.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean verify(String content, String signature) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(data().getString("base64publickey"))));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(content.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            // a signature that is not base64 or not an RSA signature does not verify
            return false;
        }
    }
}
