// The mall_v105 backend stand-in's services for start-up, login and registration, member, catalogue, cart, checkout, orders, payment.
package cn.lorlavik.tekismmall.stub;

import static cn.lorlavik.tekismmall.stub.MallStub.ok;
import static cn.lorlavik.tekismmall.stub.MallStub.reply;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

class CoreServices {

    /** 3x5 pixel glyphs of the digits 0-9, one bit a pixel, row by row. */
    private static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    private final MallStub s;

    CoreServices(MallStub stub) {
        s = stub;
        // ---- start-up ----
        s.service("start_ads", r -> s.list("startAds"));
        s.service("check_update", r -> {
            JSONObject v = s.db.getJSONObject("appVersion");
            return ok("versionCode", v.get("versionCode"), "versionName", v.get("versionName"), "downloadUrl",
                    v.get("downloadUrl"), "packageName", v.get("packageName"), "updateContent", v.get("updateContent"));
        });
        // the package at the seed's appVersion.downloadUrl: a few bytes standing in for the APK
        s.path("/download/tekismmall-1.0.apk", r -> {
            r.header("Content-Type", "application/vnd.android.package-archive");
            return "PK\u0003\u0004tekismmall-1.0".getBytes(StandardCharsets.ISO_8859_1);
        });
        s.service("login_check", r -> r.optMember() == null ? reply(1211) : ok());
        s.service("home_index", r -> s.list("homeModules"));
        s.path("/mobile/validate_code.do", this::captcha);
        // ---- login, registration, password ----
        s.service("member_login", this::login);
        s.service("sms_code", r -> {
            String mobile = r.param("mobile");
            if (mobile == null || mobile.trim().isEmpty()) {
                return reply(1110, "authtoken", "", "message", "注册手机不能为空");
            }
            // a registered mobile gets a code only for a reset, after check_mobile
            if (memberByName(mobile.trim()) != null && !s.resetMobiles.contains(mobile.trim())) {
                return reply(1420, "authtoken", "", "message", "该手机号码已被注册");
            }
            return ok("authtoken", s.issueSms(mobile.trim()), "message", "验证码已发送");
        });
        s.service("sms_code_check", r -> {
            if (!s.smsValid(r.param("authtoken"), null, r.param("code"))) {
                return reply(1223, "message", "短信验证码错误");
            }
            s.verifiedMobiles.add(s.smsTokens.get(r.param("authtoken")));
            return ok();
        });
        s.service("member_register", r -> {
            String mobile = r.param("mobile");
            String password = password(r.param("password"));
            if (memberByName(mobile) != null) {
                return reply(1420, "message", "该手机号码已被注册");
            }
            if (password.length() < 6) {
                return reply(1136, "message", "密码长度至少六位");
            }
            if (!s.verifiedMobiles.remove(mobile)) {
                return reply(1223, "message", "短信验证码错误");
            }
            s.list("members").put(new JSONObject().put("id", s.nextId()).put("username", mobile).put("mobile", mobile)
                    .put("password", password).put("name", "").put("email", "").put("head", "").put("rank", "普通会员")
                    .put("rankLevel", 1).put("beans", 0).put("failures", 0));
            return ok();
        });
        s.service("check_mobile", r -> {
            if (!s.captchaValid(r.param("code_token"), r.param("validateCode"))) {
                return reply(1310, "message", "验证码错误");
            }
            if (s.find("members", "mobile", r.param("mobile")) == null) {
                return reply(1137, "message", "该手机号未注册");
            }
            s.resetMobiles.add(r.param("mobile"));
            return ok();
        });
        s.service("reset_passwd", r -> {
            String mobile = r.param("mobile");
            JSONObject m = s.find("members", "mobile", mobile);
            if (m == null || !s.smsValid(r.param("authcode"), mobile, r.param("code"))) {
                return reply(1223, "message", "短信验证码错误");
            }
            String password = password(r.param("password"));
            if (password.length() < 6 || password.length() > 20) {
                return reply(1136, "message", "密码长度为6-20位");
            }
            m.put("password", password).put("failures", 0).remove("lockedUntil");
            s.resetMobiles.remove(mobile);
            return ok();
        });
        // ---- member ----
        s.service("member_center", r -> {
            JSONObject m = r.member();
            return ok("username", m.getString("username"), "headurl", m.getString("head"), "rank", m.getString("rank"),
                    "rank_level", String.valueOf(m.getInt("rankLevel")));
        });
        s.service("member_query", r -> {
            JSONObject m = r.member();
            return ok("member", new JSONObject().put("id", m.getLong("id")).put("username", m.getString("username"))
                    .put("head", m.getString("head")).put("name", m.getString("name"))
                    .put("mobile", m.getString("mobile")).put("email", m.getString("email")));
        });
        s.service("member_head", r -> {
            JSONObject m = r.member();
            if (r.file == null || r.file.length == 0) {
                return reply(1, "message", "未收到图片");
            }
            m.put("head", s.imageUrl("head" + m.getLong("id") + "_" + s.nextId() + ".png"));
            return ok();
        });
        s.service("member_sms_code", r -> {
            r.member();
            String mobile = r.param("mobile");
            if (mobile == null || mobile.trim().isEmpty()) {
                return reply(1110, "message", "手机号码不能为空");
            }
            if (s.find("members", "mobile", mobile) != null) {
                return reply(1420, "message", "该手机号码已被绑定");
            }
            return ok("authtoken", s.issueSms(mobile), "message", "验证码已发送");
        });
        s.service("member_bind_mobile", r -> {
            JSONObject m = r.member();
            String mobile = r.param("mobile");
            if (mobile == null || !s.smsValid(r.param("authtoken"), mobile, r.param("code"))) {
                return reply(1223, "message", "短信验证码错误");
            }
            if (s.find("members", "mobile", mobile) != null) {
                return reply(1420, "message", "该手机号码已被绑定");
            }
            m.put("mobile", mobile);
            return ok("message", "绑定成功");
        });
        s.service("feedback_add", r -> {
            JSONObject m = r.member();
            s.list("feedbacks").put(new JSONObject().put("id", s.nextId()).put("member", m.getLong("id"))
                    .put("content", r.param("content")).put("createDate", MallStub.now()));
            return ok();
        });
        // ---- catalogue ----
        s.path("/mobile/product/categorys.do", r -> {
            JSONArray parents = new JSONArray();
            for (JSONObject c : s.all("categories", "parent", 0)) {
                JSONArray sons = new JSONArray();
                for (JSONObject son : s.all("categories", "parent", c.getLong("id"))) {
                    sons.put(new JSONObject().put("categoryId", son.getString("id")).put("categoryName", son.getString("name")));
                }
                parents.put(new JSONObject().put("categoryId", c.getString("id")).put("categoryName", c.getString("name"))
                        .put("categorySon", sons));
            }
            return ok("categoryParent", parents);
        });
        s.service("product_list", r -> {
            long category = r.longParam("categoryId");
            List<JSONObject> found = new ArrayList<>();
            found.addAll(s.all("products", "category", category));
            for (JSONObject c : s.all("categories", "parent", category)) {
                found.addAll(s.all("products", "category", c.getLong("id")));
            }
            JSONArray out = new JSONArray();
            for (JSONObject p : page(found, r.intParam("pageNumber", 1), r.intParam("pageSize", 10))) {
                out.put(new JSONObject().put("id", p.getLong("id")).put("name", p.getString("name"))
                        .put("mediumImage", p.getString("mainImage")).put("price", p.getDouble("price"))
                        .put("specValue", specText(p)));
            }
            return ok("products", out);
        });
        s.service("search", r -> {
            String key = r.param("key") == null ? "" : r.param("key").trim().toLowerCase();
            List<JSONObject> found = new ArrayList<>();
            JSONArray all = s.list("products");
            for (int i = 0; i < all.length(); i++) {
                JSONObject p = all.getJSONObject(i);
                JSONObject c = s.find("categories", "id", p.getLong("category"));
                if (p.getString("name").toLowerCase().contains(key) || c != null && c.getString("name").contains(key)) {
                    found.add(p);
                }
            }
            JSONArray out = new JSONArray();
            for (JSONObject p : page(found, r.intParam("page", 1), 10)) {
                out.put(new JSONObject().put("id", p.getLong("id")).put("name", p.getString("name"))
                        .put("image", p.getString("mainImage")).put("price", p.getDouble("price"))
                        .put("currencySign", "￥").put("spec", specText(p)));
            }
            return out;
        });
        s.service("product_query", r -> {
            JSONObject p = s.find("products", "id", r.longParam("productId"));
            if (p == null) {
                return reply(1, "message", "商品不存在");
            }
            JSONObject m = r.optMember();
            if (m != null) {
                for (JSONObject h : s.mine("histories", m)) {
                    if (h.optLong("product") == p.getLong("id")) {
                        s.remove("histories", h);
                    }
                }
                s.list("histories").put(new JSONObject().put("id", s.nextId()).put("member", m.getLong("id"))
                        .put("product", p.getLong("id")).put("accessDate", MallStub.now()).put("userIp", r.ip).put("type", 1));
            }
            JSONArray own = new JSONArray();
            for (JSONObject v : ownValues(p)) {
                own.put(new JSONObject().put("id", v.getLong("id")).put("name", v.getString("value")));
            }
            return ok("product", new JSONObject().put("id", p.getLong("id")).put("name", p.getString("name"))
                    .put("mainImage", p.getString("mainImage")).put("price", p.getDouble("price"))
                    .put("marketPrice", p.getDouble("marketPrice")).put("description", p.getString("description"))
                    .put("stock", p.getInt("stock")).put("images", p.getJSONArray("images"))
                    .put("specs", p.getJSONArray("specs")).put("spcvalues", own));
        });
        s.service("product_query_other", r -> {
            JSONObject p = s.find("products", "id", r.longParam("productId"));
            return p == null ? reply(1, "message", "商品不存在") : ok("parameterGroups", p.getJSONArray("parameterGroups"));
        });
        s.service("siblings_check", r -> {
            JSONObject p = s.find("products", "id", r.longParam("product"));
            if (p == null) {
                return reply(1, "exist", false);
            }
            Set<String> wanted = new HashSet<>(Arrays.asList(r.param("values") == null ? new String[0] : r.param("values").split(",")));
            wanted.remove("");
            for (JSONObject sib : p.getString("group").isEmpty() ? new ArrayList<JSONObject>() : s.all("products", "group", p.getString("group"))) {
                Set<String> values = new HashSet<>();
                for (int i = 0; i < sib.getJSONArray("spcvalues").length(); i++) {
                    values.add(sib.getJSONArray("spcvalues").getString(i));
                }
                if (values.equals(wanted)) {
                    return ok("exist", true, "silbings", new JSONObject().put("id", sib.getLong("id"))
                            .put("name", sib.getString("name")).put("price", sib.getDouble("price"))
                            .put("stock", sib.getInt("stock")).put("marketPrice", sib.getDouble("marketPrice")));
                }
            }
            return ok("exist", false);
        });
        s.service("comment_query", this::comments);
        s.service("member_favourite_add", r -> {
            JSONObject m = r.member();
            long product = r.longParam("productId");
            if (s.find("products", "id", product) == null) {
                return reply(1, "message", "商品不存在");
            }
            for (JSONObject f : s.mine("favourites", m)) {
                if (f.getLong("product") == product) {
                    return ok();
                }
            }
            s.list("favourites").put(new JSONObject().put("id", s.nextId()).put("member", m.getLong("id"))
                    .put("product", product).put("createDate", MallStub.now()));
            return ok();
        });
        // ---- cart ----
        s.service("cart_query", r -> {
            JSONObject m = r.member();
            JSONArray items = new JSONArray();
            double total = 0;
            for (JSONObject c : s.mine("cartItems", m)) {
                JSONObject p = s.find("products", "id", c.getLong("product"));
                double amount = round(p.getDouble("price") * c.getInt("quantity"));
                total += amount;
                items.put(new JSONObject().put("itemId", c.getLong("id")).put("proId", p.getLong("id"))
                        .put("quantity", c.getInt("quantity")).put("pName", p.getString("name")).put("stock", p.getInt("stock"))
                        .put("price", p.getDouble("price")).put("imageUrl", p.getString("mainImage"))
                        .put("spec", specText(p)).put("amount", amount));
            }
            return ok("cart", new JSONObject().put("cartId", m.getLong("id")).put("member", m.getString("username"))
                    .put("total", round(total)).put("items", items));
        });
        s.service("cart_add", r -> {
            JSONObject m = r.member();
            JSONObject p = s.find("products", "id", r.longParam("productId"));
            int quantity = r.intParam("quantity", 1);
            if (p == null || quantity < 1) {
                return reply(1, "message", "商品不存在");
            }
            JSONObject item = null;
            for (JSONObject c : s.mine("cartItems", m)) {
                if (c.getLong("product") == p.getLong("id")) {
                    item = c;
                }
            }
            int total = quantity + (item == null ? 0 : item.getInt("quantity"));
            if (total > p.getInt("stock")) {
                return reply(1, "message", "库存不足");
            }
            if (item == null) {
                s.list("cartItems").put(new JSONObject().put("id", s.nextId()).put("member", m.getLong("id"))
                        .put("product", p.getLong("id")).put("quantity", total));
            } else {
                item.put("quantity", total);
            }
            return ok();
        });
        s.service("cart_update", r -> {
            JSONObject item = cartItem(r.member(), r.longParam("id"));
            if (item == null) {
                return reply(1, "message", "购物车商品不存在");
            }
            int count = r.intParam("count", 0);
            if (count <= 0) {
                s.remove("cartItems", item);
            } else {
                item.put("quantity", count);
            }
            return ok();
        });
        // ---- checkout ----
        s.service("address_default", r -> {
            JSONObject a = null;
            for (JSONObject x : s.mine("addresses", r.member())) {
                if (a == null || x.optBoolean("isDefault")) {
                    a = x;
                }
            }
            if (a == null) {
                return reply(1, "message", "没有收货地址");
            }
            return ok("id", a.getLong("id"), "consignee", a.getString("consignee"), "phone", a.getString("phone"),
                    "zipCode", a.getString("zipCode"), "areaId", a.getLong("areaId"), "area", s.areaName(a.getLong("areaId")),
                    "address", a.getString("address"));
        });
        s.service("smethod_query", r -> idNames("shippingMethods"));
        s.service("pay_method_query", r -> idNames("paymentMethods"));
        s.service("freight_query", r -> {
            List<Object[]> lines = new ArrayList<>();
            for (String part : (r.param("item") == null ? "" : r.param("item")).split(";")) {
                String[] pq = part.split(":");
                JSONObject p = pq.length == 2 ? s.find("products", "id", pq[0].trim()) : null;
                if (p != null) {
                    lines.add(new Object[]{p, Integer.parseInt(pq[1].trim())});
                }
            }
            return ok("freight", freight(shippingMethod(r.longParam("smethod")), lines));
        });
        s.service("order_cart_coupon", r -> {
            JSONObject m = r.member();
            return ok("coupons", usableCoupons(m, raw(cartLines(m, r.param("itemIds")))));
        });
        s.service("order_product_coupon", r -> {
            JSONObject m = r.member();
            JSONObject p = s.find("products", "id", r.longParam("product_id"));
            double raw = p == null ? 0 : p.getDouble("price") * r.intParam("count", 1);
            return ok("coupons", usableCoupons(m, raw));
        });
        s.service("order_bean_qeury", r -> {
            JSONObject rule = s.db.getJSONObject("beanRule");
            return new JSONObject().put("charge_rate", rule.getDouble("charge_rate"))
                    .put("order_rate", rule.getDouble("order_rate")).put("total", r.member().getInt("beans"));
        });
        s.service("order_by_product1", r -> {
            JSONObject p = s.find("products", "id", r.longParam("product_id"));
            List<Object[]> lines = new ArrayList<>();
            if (p != null) {
                lines.add(new Object[]{p, r.intParam("count", 1)});
            }
            return createOrder(r, r.member(), lines);
        });
        s.service("order_by_cart1", r -> {
            JSONObject m = r.member();
            return createOrder(r, m, cartLines(m, r.param("itemIds")));
        });
        // ---- orders ----
        s.service("order_list", r -> {
            JSONObject m = r.member();
            int filter = r.intParam("status", 0);
            List<JSONObject> found = new ArrayList<>();
            List<JSONObject> mine = s.mine("orders", m);
            for (int i = mine.size() - 1; i >= 0; i--) {
                JSONObject o = mine.get(i);
                int st = o.getInt("status");
                if (filter == 0 || filter == 1 && st == 1 || filter == 2 && (st == 2 || st == 3) || filter == 3 && st == 4
                        || filter == 4 && st == 0 && canComment(o)) {
                    found.add(o);
                }
            }
            JSONArray out = new JSONArray();
            for (JSONObject o : page(found, r.intParam("pageNumber", 1), r.intParam("pageSize", 5))) {
                JSONArray items = new JSONArray();
                for (int i = 0; i < o.getJSONArray("items").length(); i++) {
                    JSONObject it = o.getJSONArray("items").getJSONObject(i);
                    JSONObject x = new JSONObject().put("id", it.getLong("id")).put("fullName", it.getString("fullName"))
                            .put("specification", it.getString("specs")).put("price", it.getDouble("price"))
                            .put("quantity", it.getInt("quantity")).put("thumbnail", it.getString("thumbnail"))
                            .put("isCommented", it.getBoolean("commented"));
                    if (s.find("products", "id", it.getLong("product")) != null) {
                        x.put("productId", it.getLong("product")).put("sn", it.getString("sn"));
                    }
                    items.put(x);
                }
                out.put(new JSONObject().put("id", o.getLong("id")).put("amountPaid", o.getDouble("amount"))
                        .put("sn", o.getString("sn")).put("type", o.getInt("type")).put("orderStatus", o.getInt("status"))
                        .put("freight", o.getDouble("freight")).put("itemsCount", items.length()).put("items", items));
            }
            return ok("oders", out);
        });
        s.service("order_detail", r -> {
            JSONObject o = order(r);
            if (o == null) {
                return reply(1, "message", "无效订单编号");
            }
            JSONArray items = new JSONArray();
            for (int i = 0; i < o.getJSONArray("items").length(); i++) {
                JSONObject it = o.getJSONArray("items").getJSONObject(i);
                boolean exists = s.find("products", "id", it.getLong("product")) != null;
                items.put(new JSONObject().put("id", it.getLong("id")).put("product", exists ? (Object) it.getLong("product") : "")
                        .put("sn", it.getString("sn")).put("name", it.getString("name")).put("fullName", it.getString("fullName"))
                        .put("specs", it.getString("specs")).put("price", it.getDouble("price"))
                        .put("quantity", it.getInt("quantity")).put("thumbnail", it.getString("thumbnail"))
                        .put("commented", it.getBoolean("commented")));
            }
            int st = o.getInt("status");
            return ok("order", new JSONObject().put("id", o.getLong("id")).put("sn", o.getString("sn"))
                    .put("createDate", o.getString("createDate")).put("status", st).put("type", o.getInt("type"))
                    .put("amount", o.getDouble("amount")).put("freight", o.getDouble("freight"))
                    .put("consignee", o.getString("consignee")).put("address", o.getString("address"))
                    .put("phone", o.getString("phone")).put("shipped", o.getBoolean("shipped"))
                    .put("cancel", cancellable(o)).put("deliveryCorp", o.getString("deliveryCorp"))
                    .put("trackNo", o.getString("trackNo")).put("items", items).put("logs", o.getJSONArray("logs")));
        });
        s.service("order_confirm", r -> {
            JSONObject o = order(r);
            if (o == null || o.getInt("status") != 4) {
                return reply(3, "message", "订单不能确认收货");
            }
            o.put("status", 0).put("shippingStatus", "recieved");
            log(o, "已确认收货");
            return ok();
        });
        s.path("/mobile/order/manage.do", r -> {
            JSONObject o = order(r);
            if (o == null || !"cancel".equals(r.param("type")) || !cancellable(o)) {
                return reply(3, "message", "订单不能取消");
            }
            cancel(o, r.param("reason"));
            return ok();
        });
        s.service("shipping_query", r -> {
            JSONObject o = order(r);
            if (o == null) {
                return reply(1, "message", "无效订单编号");
            }
            return ok("shipping", new JSONObject().put("comName", o.getString("deliveryCorp")).put("trackNo", o.getString("trackNo"))
                    .put("status", o.getString("shippingStatus")).put("traces", o.getJSONArray("traces")));
        });
        s.service("order_comment", r -> {
            JSONObject m = r.member();
            for (JSONObject o : s.mine("orders", m)) {
                for (int i = 0; i < o.getJSONArray("items").length(); i++) {
                    JSONObject it = o.getJSONArray("items").getJSONObject(i);
                    if (it.getLong("id") == r.longParam("item") && o.getInt("status") == 0 && !it.getBoolean("commented")) {
                        it.put("commented", true);
                        s.list("comments").put(new JSONObject().put("id", s.nextId()).put("product", it.getLong("product"))
                                .put("member", m.getLong("id")).put("username", m.getString("username"))
                                .put("content", r.param("comment") == null ? "" : r.param("comment"))
                                .put("createDate", MallStub.now()).put("score", r.intParam("score", 100))
                                .put("images", new JSONArray()));
                        return ok();
                    }
                }
            }
            return reply(1, "message", "不能评论该商品");
        });
        // ---- payment: the replies start a payment; the shop learns of it only through MallStub.payOrder ----
        s.service("order_union_pay", r -> {
            JSONObject o = unpaid(r);
            if (o == null) {
                return reply(1, "message", "订单不能支付");
            }
            o.put("unionTn", MallStub.randomDigits(21));
            return ok("osn", o.getString("unionTn"));
        });
        s.service("order_wx_pay", r -> {
            JSONObject o = unpaid(r);
            if (o == null) {
                return reply(1, "message", "订单不能支付");
            }
            JSONObject pay = s.db.getJSONObject("payConfig");
            String prepay = "wx" + MallStub.randomToken();
            String nonce = MallStub.randomToken();
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            String sign = md5("appid=" + pay.getString("wxAppId") + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid="
                    + pay.getString("wxPartnerId") + "&prepayid=" + prepay + "&timestamp=" + time).toUpperCase();
            return ok("appid", pay.getString("wxAppId"), "partnerid", pay.getString("wxPartnerId"), "prepayid", prepay,
                    "noncestr", nonce, "timestamp", time, "sign", sign);
        });
        s.service("order_alipay_pay", r -> {
            JSONObject o = unpaid(r);
            if (o == null) {
                return reply(1, "message", "订单不能支付");
            }
            JSONObject pay = s.db.getJSONObject("payConfig");
            String subject = o.getJSONArray("items").getJSONObject(0).getString("name");
            JSONObject p = new JSONObject().put("service", "mobile.securitypay.pay").put("partner", pay.getString("alipayPartner"))
                    .put("_input_charset", "utf-8").put("notify_url", pay.getString("notifyUrl"))
                    .put("out_trade_no", o.getString("sn")).put("subject", subject).put("body", subject)
                    .put("payment_type", "1").put("seller_id", pay.getString("alipaySeller"))
                    .put("total_fee", String.format(Locale.ROOT, "%.2f", o.getDouble("amount"))).put("it_b_pay", "30m")
                    .put("sign_type", "MD5");
            p.put("sign", md5(p.toString()));
            return ok("parameter", p);
        });
    }

    // ---- captcha and login ----

    private Object captcha(MallStub.Req r) throws Exception {
        String code = MallStub.randomDigits(4);
        String token = MallStub.randomToken();
        s.captchas.put(token, code);
        s.lastCaptcha = code;
        r.header("Validate-Token", token);
        int scale = 4;
        BufferedImage img = new BufferedImage(4 * 4 * scale + scale, 7 * scale, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                img.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int i = 0; i < 4; i++) {
            int glyph = DIGITS[code.charAt(i) - '0'];
            for (int bit = 0; bit < 15; bit++) {
                if ((glyph >> (14 - bit) & 1) == 1) {
                    for (int dx = 0; dx < scale; dx++) {
                        for (int dy = 0; dy < scale; dy++) {
                            img.setRGB((i * 4 + 1 + bit % 3) * scale + dx, (1 + bit / 3) * scale + dy, 0x1E50A0);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private Object login(MallStub.Req r) throws Exception {
        String session = r.param("sessionId") == null || r.param("sessionId").isEmpty() ? MallStub.randomToken() : r.param("sessionId");
        JSONObject m = memberByName(r.param("username"));
        if (m == null) {
            return reply(1330, "sessionId", session);
        }
        if (m.optLong("lockedUntil") > System.currentTimeMillis()) {
            return reply(1340, "sessionId", session);
        }
        // After two wrong passwords in this session the login needs a captcha.
        int tries = s.loginFailures.getOrDefault(session, 0);
        if (tries >= 2 && !s.captchaValid(r.param("code_token"), r.param("validateCode"))) {
            return reply(1310, "sessionId", session);
        }
        if (!m.getString("password").equals(password(r.param("password")))) {
            s.loginFailures.put(session, ++tries);
            // the lock counts the member's wrong passwords across sessions
            int failures = m.getInt("failures") + 1;
            m.put("failures", failures);
            if (failures >= 5) {
                m.put("lockedUntil", System.currentTimeMillis() + 15 * 60 * 1000L).put("failures", 0);
                return reply(1340, "sessionId", session);
            }
            return reply(tries >= 2 ? 1360 : 1330, "sessionId", session);
        }
        m.put("failures", 0);
        String device = r.param("device") == null ? "" : r.param("device");
        JSONObject t = null;
        for (JSONObject x : s.mine("tokens", m)) {
            if (x.getString("device").equals(device)) {
                t = x;
            }
        }
        if (t == null) {
            t = new JSONObject().put("member", m.getLong("id")).put("device", device);
            s.list("tokens").put(t);
        }
        t.put("token", MallStub.randomToken());
        return ok("token", t.getString("token"));
    }

    private JSONObject memberByName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        JSONObject m = s.find("members", "username", name.trim());
        return m != null ? m : s.find("members", "mobile", name.trim());
    }

    /** Passwords arrive as Base64 with a trailing newline. */
    private static String password(String base64) {
        if (base64 == null) {
            return "";
        }
        return new String(Base64.getMimeDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    // ---- catalogue ----

    /** The product's own spec values (objects {id, value}). */
    private List<JSONObject> ownValues(JSONObject p) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        Set<String> own = new HashSet<>();
        for (int i = 0; i < p.getJSONArray("spcvalues").length(); i++) {
            own.add(p.getJSONArray("spcvalues").getString(i));
        }
        JSONArray specs = p.getJSONArray("specs");
        for (int i = 0; i < specs.length(); i++) {
            JSONArray values = specs.getJSONObject(i).getJSONArray("values");
            for (int j = 0; j < values.length(); j++) {
                if (own.contains(values.getJSONObject(j).getString("id"))) {
                    out.add(values.getJSONObject(j));
                }
            }
        }
        return out;
    }

    /** The product's spec values as text, e.g. "黑色 64G". */
    String specText(JSONObject p) throws JSONException {
        StringBuilder sb = new StringBuilder();
        for (JSONObject v : ownValues(p)) {
            sb.append(sb.length() > 0 ? " " : "").append(v.getString("value"));
        }
        return sb.toString();
    }

    private static <T> List<T> page(List<T> list, int number, int size) {
        int from = Math.max(0, (number - 1) * size);
        return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
    }

    /** comment_query types: 0 all, 1 with images, 2 good (score >= 80), 3 medium (40-60), 4 bad (below 40). */
    private Object comments(MallStub.Req r) throws Exception {
        int[] counts = new int[5];
        int type = r.intParam("type", 0);
        List<JSONObject> found = new ArrayList<>();
        List<JSONObject> all = s.all("comments", "product", r.longParam("product_id"));
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject c = all.get(i);
            int score = c.getInt("score");
            boolean[] is = {true, c.getJSONArray("images").length() > 0, score >= 80, score >= 40 && score < 80, score < 40};
            for (int t = 0; t < 5; t++) {
                counts[t] += is[t] ? 1 : 0;
            }
            if (type < 0 || type > 4 || is[type]) {
                found.add(c);
            }
        }
        int size = Math.max(1, r.intParam("pageSize", 10));
        JSONArray out = new JSONArray();
        for (JSONObject c : page(found, r.intParam("pageNumber", 1), size)) {
            JSONObject m = s.find("members", "id", c.getLong("member"));
            String head = m == null || m.getString("head").isEmpty() ? s.imageUrl("head0.png") : m.getString("head");
            out.put(new JSONObject().put("id", c.getInt("id")).put("username", c.getString("username"))
                    .put("content", c.getString("content")).put("createDate", c.getString("createDate"))
                    .put("score", c.getInt("score")).put("memberHeadUrl", head).put("images", c.getJSONArray("images")));
        }
        return ok("allComments", counts[0], "imageComments", counts[1], "goodCommnets", counts[2], "middleComments", counts[3],
                "badComments", counts[4], "comments", out, "pageCount", (found.size() + size - 1) / size, "pageSize", size);
    }

    // ---- cart and checkout ----

    private JSONObject cartItem(JSONObject m, long id) throws JSONException {
        for (JSONObject c : s.mine("cartItems", m)) {
            if (c.getLong("id") == id) {
                return c;
            }
        }
        return null;
    }

    /** {product, quantity, cart item} per cart item id in "3;7". */
    private List<Object[]> cartLines(JSONObject m, String itemIds) throws JSONException {
        List<Object[]> lines = new ArrayList<>();
        for (String id : (itemIds == null ? "" : itemIds).split(";")) {
            JSONObject c = id.trim().isEmpty() ? null : cartItem(m, Long.parseLong(id.trim()));
            if (c != null) {
                lines.add(new Object[]{s.find("products", "id", c.getLong("product")), c.getInt("quantity"), c});
            }
        }
        return lines;
    }

    private static double raw(List<Object[]> lines) throws JSONException {
        double raw = 0;
        for (Object[] l : lines) {
            raw += ((JSONObject) l[0]).getDouble("price") * (Integer) l[1];
        }
        return round(raw);
    }

    private JSONObject shippingMethod(long id) throws JSONException {
        JSONObject sm = s.find("shippingMethods", "id", id);
        return sm != null ? sm : s.list("shippingMethods").getJSONObject(0);
    }

    /** First-weight price plus the continue price per started continue weight (grams). */
    private static double freight(JSONObject method, List<Object[]> lines) throws JSONException {
        long weight = 0;
        for (Object[] l : lines) {
            weight += ((JSONObject) l[0]).getLong("weight") * (Integer) l[1];
        }
        if (lines.isEmpty()) {
            return 0;
        }
        long extra = Math.max(0, weight - method.getLong("firstWeight"));
        long steps = (extra + method.getLong("continueWeight") - 1) / method.getLong("continueWeight");
        return round(method.getDouble("firstPrice") + steps * method.getDouble("continuePrice"));
    }

    private JSONArray idNames(String key) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < s.list(key).length(); i++) {
            JSONObject o = s.list(key).getJSONObject(i);
            out.put(new JSONObject().put("id", o.getLong("id")).put("name", o.getString("name")));
        }
        return out;
    }

    /** The coupon template of a member coupon that is unused, unexpired and whose minimum the raw total reaches. */
    private JSONObject usable(JSONObject mc, double raw) throws JSONException {
        JSONObject c = s.find("coupons", "id", mc.getLong("coupon"));
        boolean valid = !mc.getBoolean("used") && mc.getString("expired").compareTo(MallStub.now()) > 0;
        return valid && c != null && raw >= c.getDouble("minAmount") ? c : null;
    }

    private JSONArray usableCoupons(JSONObject m, double raw) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject mc : s.mine("memberCoupons", m)) {
            JSONObject c = usable(mc, raw);
            if (c != null) {
                out.put(new JSONObject().put("id", mc.getLong("id")).put("createDate", mc.getString("createDate"))
                        .put("code", mc.getString("code")).put("couponId", c.getLong("id")).put("couponName", c.getString("name"))
                        .put("priceOperator", c.getInt("priceOperator")).put("priceValue", c.getDouble("priceValue"))
                        .put("condition", c.getString("condition")));
            }
        }
        return out;
    }

    /** The amount a coupon takes off: operator 2 is a discount rate (0.9 = 9折), otherwise a sum off. */
    private static double couponPrice(JSONObject c, double raw) throws JSONException {
        double off = c.getInt("priceOperator") == 2 ? raw * (1 - c.getDouble("priceValue")) : c.getDouble("priceValue");
        return round(Math.min(raw, off));
    }

    private Object createOrder(MallStub.Req r, JSONObject m, List<Object[]> lines) throws Exception {
        if (!s.captchaValid(r.param("code_token"), r.param("validateCode"))) {
            return reply(1310, "message", "验证码错误");
        }
        JSONObject address = null;
        for (JSONObject a : s.mine("addresses", m)) {
            if (a.getLong("id") == r.longParam("address_id")) {
                address = a;
            }
        }
        if (address == null) {
            return reply(1, "message", "请选择收货地址");
        }
        if (lines.isEmpty()) {
            return reply(1, "message", "没有要购买的商品");
        }
        for (Object[] l : lines) {
            JSONObject p = (JSONObject) l[0];
            if ((Integer) l[1] < 1 || (Integer) l[1] > p.getInt("stock")) {
                return reply(1, "message", p.getString("name") + " 库存不足");
            }
        }
        double raw = raw(lines);
        double freight = freight(shippingMethod(r.longParam("tranModesId")), lines);
        JSONObject coupon = null;
        double couponPrice = 0;
        String code = r.param("couponCode");
        if (code != null && !code.isEmpty()) {
            coupon = s.find("memberCoupons", "code", code);
            JSONObject c = coupon == null || coupon.getLong("member") != m.getLong("id") ? null : usable(coupon, raw);
            if (c == null) {
                return reply(1, "message", "优惠券不可用");
            }
            couponPrice = couponPrice(c, raw);
        }
        JSONObject rule = s.db.getJSONObject("beanRule");
        int beans = r.intParam("beanCount", 0);
        double beanPrice = round(beans * rule.getDouble("charge_rate"));
        if (beans < 0 || beans > m.getInt("beans") || beanPrice > raw * rule.getDouble("order_rate") + 1e-9) {
            return reply(1, "message", "芯豆数量不可用");
        }
        long id = s.nextId();
        String now = MallStub.now();
        String sn = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", id);
        String expire = new SimpleDateFormat(MallStub.DATE).format(new Date(System.currentTimeMillis() + 24 * 3600 * 1000L));
        JSONArray items = new JSONArray();
        for (Object[] l : lines) {
            JSONObject p = (JSONObject) l[0];
            int quantity = (Integer) l[1];
            String spec = specText(p);
            items.put(new JSONObject().put("id", s.nextId()).put("product", p.getLong("id")).put("sn", p.getString("sn"))
                    .put("name", p.getString("name")).put("fullName", (p.getString("name") + " " + spec).trim())
                    .put("specs", spec).put("price", p.getDouble("price")).put("quantity", quantity)
                    .put("weight", p.getLong("weight")).put("thumbnail", p.getString("mainImage")).put("commented", false));
            p.put("stock", p.getInt("stock") - quantity);
            if (l.length > 2) {
                s.remove("cartItems", (JSONObject) l[2]);
            }
        }
        JSONObject o = new JSONObject().put("id", id).put("member", m.getLong("id")).put("sn", sn).put("createDate", now)
                .put("status", 1).put("type", 1).put("freight", freight)
                .put("amount", round(Math.max(0, raw + freight - couponPrice - beanPrice)))
                .put("consignee", address.getString("consignee")).put("phone", address.getString("phone"))
                .put("areaId", address.getLong("areaId"))
                .put("address", s.areaName(address.getLong("areaId")) + " " + address.getString("address"))
                .put("zipCode", address.getString("zipCode")).put("shipped", false).put("deliveryCorp", "").put("trackNo", "")
                .put("shippingStatus", "none").put("traces", new JSONArray()).put("items", items).put("logs", new JSONArray())
                .put("memo", r.param("memo") == null ? "" : r.param("memo")).put("expire", expire)
                .put("shippingMethod", shippingMethod(r.longParam("tranModesId")).getLong("id"))
                .put("paymentMethod", r.longParam("payMethodId")).put("couponCode", coupon == null ? "" : code)
                .put("beanCount", beans);
        if ("true".equals(r.param("isInvoice"))) {
            o.put("invoice", new JSONObject().put("type", r.intParam("invoiceType", 0))
                    .put("content", r.param("invoiceCcontent") == null ? "" : r.param("invoiceCcontent"))
                    .put("title", r.param("title") == null ? "" : r.param("title"))
                    .put("companyTitle", r.param("companyTitle") == null ? "" : r.param("companyTitle")));
        }
        log(o, "订单已创建");
        if (coupon != null) {
            coupon.put("used", true).put("usedDate", now);
        }
        if (beans > 0) {
            beanLog(m, -beans, "订单" + sn + "抵扣");
        }
        s.list("orders").put(o);
        return ok("orderSn", sn, "amountPaid", o.getDouble("amount"), "expire", expire, "message", "下单成功");
    }

    // ---- orders ----

    /** The member's order named by the "sn" parameter, or null. */
    private JSONObject order(MallStub.Req r) throws JSONException {
        JSONObject o = s.find("orders", "sn", r.param("sn"));
        return o != null && o.getLong("member") == r.member().getLong("id") ? o : null;
    }

    private JSONObject unpaid(MallStub.Req r) throws JSONException {
        JSONObject o = order(r);
        return o != null && o.getInt("status") == 1 ? o : null;
    }

    /** Unpaid orders can be cancelled; paid ordinary orders (type 1) too until they ship. */
    private static boolean cancellable(JSONObject o) throws JSONException {
        int st = o.getInt("status");
        return st == 1 || (st == 2 || st == 3) && o.getInt("type") == 1;
    }

    private static boolean canComment(JSONObject o) throws JSONException {
        for (int i = 0; i < o.getJSONArray("items").length(); i++) {
            if (!o.getJSONArray("items").getJSONObject(i).getBoolean("commented")) {
                return true;
            }
        }
        return false;
    }

    /** Cancels the order: stock, coupon and beans go back. */
    private void cancel(JSONObject o, String reason) throws JSONException {
        for (int i = 0; i < o.getJSONArray("items").length(); i++) {
            JSONObject it = o.getJSONArray("items").getJSONObject(i);
            JSONObject p = s.find("products", "id", it.getLong("product"));
            if (p != null) {
                p.put("stock", p.getInt("stock") + it.getInt("quantity"));
            }
        }
        JSONObject coupon = o.optString("couponCode").isEmpty() ? null : s.find("memberCoupons", "code", o.getString("couponCode"));
        if (coupon != null) {
            coupon.put("used", false).put("usedDate", "");
        }
        if (o.optInt("beanCount") > 0) {
            beanLog(s.find("members", "id", o.getLong("member")), o.getInt("beanCount"), "订单" + o.getString("sn") + "取消退还");
        }
        o.put("status", -1);
        log(o, "订单已取消" + (reason == null || reason.isEmpty() ? "" : "：" + reason));
    }

    static void log(JSONObject o, String message) throws JSONException {
        o.getJSONArray("logs").put(new JSONObject().put("createDate", MallStub.now()).put("message", message));
    }

    /** Changes the member's beans by delta and records it in the bean ledger. */
    private void beanLog(JSONObject m, int delta, String memo) throws JSONException {
        m.put("beans", m.getInt("beans") + delta);
        s.list("beanLogs").put(new JSONObject().put("id", s.nextId()).put("member", m.getLong("id")).put("createDate", MallStub.now())
                .put("opValue", String.valueOf(Math.abs(delta))).put("beanType", delta > 0 ? "1" : "2").put("memo", memo));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }
}
