// The mall_v105 backend stand-in's services for favourites, history, addresses, coupons, beans, VAT qualification, image upload.
package cn.lorlavik.tekismmall.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static cn.lorlavik.tekismmall.stub.MallStub.ok;
import static cn.lorlavik.tekismmall.stub.MallStub.reply;

public class MemberServices {

    private static final String[] ADDRESS = {"id", "name", "areaId", "area_tree", "areaName", "address", "isDefault", "zipCode", "consignee", "phone"};
    private static final String[] TAX_FILES = {"taxData", "registerCertificate", "taxCertificate", "otherData", "delegate"};
    private static final String[] TAX_TEXT = {"company", "idNumber", "registerAddress", "registerTel", "registerBank", "registerAccount"};
    private final MallStub s;

    MemberServices(MallStub s) {
        this.s = s;
        new AfterSalesServices(s);
        s.service("member_favourite", r -> {
            JSONArray items = new JSONArray();
            for (JSONObject p : favourites(r.member())) {
                items.put(new JSONObject().put("proId", p.getLong("id")).put("imageUrl", p.optString("mainImage"))
                        .put("name", p.optString("name")).put("specValue", specValue(p)).put("price", p.optDouble("price")));
            }
            return ok("items", items);
        });
        s.path("/mobile/member/favorite_list.do", r -> {
            JSONArray items = new JSONArray();
            for (JSONObject p : favourites(r.member())) {
                items.put(new JSONObject().put("proId", p.optString("id")).put("imageUrl", p.optString("mainImage"))
                        .put("name", p.optString("name")).put("specValue", specValue(p))
                        .put("price", "￥" + money(p.optDouble("price"))).put("marketP", "￥" + money(p.optDouble("marketPrice"))));
            }
            return ok("items", items);
        });
        MallStub.Handler favouriteDelete = r -> {
            JSONObject m = r.member();
            int n = 0;
            for (String id : ids(r.param("ids"))) {
                for (JSONObject f : s.all("favourites", "product", id)) {
                    if (f.optLong("member") == m.optLong("id")) {
                        s.remove("favourites", f);
                        n++;
                    }
                }
            }
            return reply(n > 0 ? 0 : 1);
        };
        s.service("member_favourite_delete", favouriteDelete);
        s.path("/mobile/member/delete_favorites.do", favouriteDelete);

        s.service("member_history", r -> {
            List<JSONObject> shown = new ArrayList<>();
            for (JSONObject h : newest(s.mine("histories", r.member()), "accessDate")) {
                if (h.optInt("type", 1) != 1 || s.find("products", "id", h.opt("product")) != null) {
                    shown.add(h);
                }
            }
            JSONArray out = new JSONArray();
            for (JSONObject h : page(shown, r.intParam("pageNumber", 1), r.intParam("pageSize", 10))) {
                JSONObject o = new JSONObject().put("id", h.getLong("id")).put("accessDate", h.optString("accessDate"))
                        .put("userIp", h.optString("userIp")).put("type", h.optInt("type", 1));
                JSONObject p = s.find("products", "id", h.opt("product"));
                if (h.optInt("type", 1) == 1) {
                    o.put("productId", p.getLong("id")).put("productThumbnail", p.optString("mainImage")).put("productName", p.optString("name"))
                            .put("specValue", specValue(p)).put("price", p.optDouble("price"));
                } else {
                    o.put("activityId", h.optLong("activityId")).put("activityTitle", h.optString("activityTitle"))
                            .put("activityThumbnail", h.optString("activityThumbnail")).put("activityUrl", h.optString("activityUrl"));
                }
                out.put(o);
            }
            return ok("histories", out);
        });
        s.service("member_history_delete", r -> {
            JSONObject m = r.member();
            int n = 0;
            for (String id : ids(r.param("ids"))) {
                JSONObject h = mine("histories", m, id);
                if (h != null) {
                    s.remove("histories", h);
                    n++;
                }
            }
            return reply(n > 0 ? 0 : 1);
        });

        s.service("address_query", r -> {
            JSONArray out = new JSONArray();
            for (JSONObject a : s.mine("addresses", r.member())) {
                out.put(new JSONObject(a, ADDRESS));
            }
            return ok("addresses", out);
        });
        s.service("address_add", r -> {
            JSONObject m = r.member();
            JSONObject a = new JSONObject().put("id", s.nextId()).put("member", m.getLong("id"))
                    .put("isDefault", s.mine("addresses", m).isEmpty());
            if (!fillAddress(a, r, r.longParam("areaId"))) {
                return reply(1, "message", "地址信息不完整");
            }
            s.list("addresses").put(a);
            return ok("address_id", a.getLong("id"));
        });
        s.service("address_edit", r -> {
            JSONObject m = r.member();
            JSONObject a = mine("addresses", m, r.param("addressId"));
            if (a == null || !fillAddress(a, r, r.longParam("area"))) {
                return reply(1, "message", "地址信息不完整");
            }
            if ("true".equals(r.param("isDefault"))) {
                makeDefault(m, a);
            }
            return ok("address_id", a.getLong("id"));
        });
        s.service("address_delete", r -> {
            JSONObject m = r.member();
            int n = 0;
            for (String id : ids(r.param("ids"))) {
                JSONObject a = mine("addresses", m, id);
                if (a != null) {
                    s.remove("addresses", a);
                    n++;
                }
            }
            List<JSONObject> left = s.mine("addresses", m);
            if (!left.isEmpty() && left.stream().noneMatch(x -> x.optBoolean("isDefault"))) {
                makeDefault(m, left.get(0));
            }
            return reply(n > 0 ? 0 : 1);
        });
        s.service("address_set_default", r -> {
            JSONObject m = r.member();
            JSONObject a = mine("addresses", m, r.param("id"));
            if (a == null) {
                return reply(1);
            }
            makeDefault(m, a);
            return ok();
        });

        s.service("member_coupon", r -> {
            JSONObject m = r.optMember();
            if (m == null) {
                return reply(1211, "coupons", new JSONArray());
            }
            String type = r.param("type") == null || r.param("type").isEmpty() ? "1" : r.param("type");
            String now = MallStub.now();
            JSONArray out = new JSONArray();
            for (JSONObject c : s.mine("memberCoupons", m)) {
                boolean used = c.optBoolean("used");
                String t = used ? "2" : c.optString("expired").compareTo(now) < 0 ? "3" : "1";
                JSONObject k = s.find("coupons", "id", c.opt("coupon"));
                if (!t.equals(type) || k == null) {
                    continue;
                }
                JSONObject o = new JSONObject().put("id", c.getLong("id")).put("createDate", c.optString("createDate"))
                        .put("code", c.optString("code")).put("used", used).put("expired", c.optString("expired")).put("type", t)
                        .put("couponId", k.getLong("id")).put("couponName", k.optString("name")).put("priceOperator", k.optInt("priceOperator"))
                        .put("priceValue", k.optDouble("priceValue")).put("condition", k.optString("condition"));
                if (used) {
                    o.put("usedDate", c.optString("usedDate"));
                }
                out.put(o);
            }
            return ok("coupons", out);
        });

        s.service("bean_list", r -> {
            JSONObject m = r.member();
            List<JSONObject> logs = newest(s.mine("beanLogs", m), "createDate");
            // Beans gained before this year and not spent since expire at the end of it.
            String year = MallStub.now().substring(0, 4);
            long total = m.optLong("beans"), expiring = 0;
            for (JSONObject l : logs) {
                boolean gain = "1".equals(l.optString("beanType"));
                if (!gain || l.optString("createDate").compareTo(year) < 0) {
                    expiring += (gain ? 1 : -1) * l.optLong("opValue");
                }
            }
            JSONArray beans = new JSONArray();
            for (JSONObject l : page(logs, r.intParam("pageNumber", 1), r.intParam("pageSize", 10))) {
                beans.put(new JSONObject().put("createDate", l.optString("createDate")).put("opValue", l.optString("opValue"))
                        .put("beanType", l.optString("beanType")).put("memo", l.optString("memo")));
            }
            return ok("beanTotal", String.valueOf(total), "beanExpiredTotal", String.valueOf(Math.max(0, Math.min(total, expiring))), "beans", beans);
        });

        s.service("addtax_list", r -> {
            JSONObject t = s.find("addTaxes", "member", r.member().getLong("id"));
            if (t == null) {
                return reply(-1);
            }
            JSONObject o = new JSONObject(t, new String[]{"id", "checked", "checkStatus", "registerAreaId", "reason"});
            for (String k : TAX_TEXT) {
                o.put(k, t.optString(k));
            }
            for (String k : TAX_FILES) {
                o.put(k, t.optString(k));
            }
            long area = t.optLong("registerAreaId");
            return ok("addTax", o.put("registerArea", s.areaName(area)).put("area_tree", s.areaTree(area)));
        });
        s.service("addtax_add", r -> {
            JSONObject m = r.member();
            long area = r.longParam("areaId");
            boolean complete = s.find("areas", "id", area) != null;
            for (String k : TAX_TEXT) {
                complete &= !blank(r.param(k));
            }
            if (!complete) {
                return reply(1);
            }
            JSONObject t = s.find("addTaxes", "member", m.getLong("id"));
            if (t == null) {
                t = new JSONObject().put("id", s.nextId()).put("member", m.getLong("id"));
                s.list("addTaxes").put(t);
            }
            for (String k : TAX_TEXT) {
                t.put(k, r.param(k).trim());
            }
            t.put("registerAreaId", area).put("checked", false).put("checkStatus", 0).put("reason", "");
            return ok();
        });
        s.service("addtax_file", r -> {
            JSONObject t = s.find("addTaxes", "member", r.member().getLong("id"));
            if (t == null) {
                return reply(1);
            }
            for (String k : TAX_FILES) {
                t.put(k, r.param(k) == null ? "" : r.param(k));
            }
            return ok();
        });
        s.service("addtax_delete", r -> {
            JSONObject t = s.find("addTaxes", "member", r.member().getLong("id"));
            if (t == null) {
                return reply(1);
            }
            s.remove("addTaxes", t);
            return ok();
        });

        s.service("upload_image", r -> {
            r.member();
            if (r.file == null || r.file.length == 0) {
                return reply(1);
            }
            if (!isImage(r.file)) {
                return reply(2, "message", "图片格式不正确");
            }
            String path = "/upload/" + s.nextId() + ".png";
            byte[] image = r.file;
            s.path(path, x -> image);
            return ok("imageurl", "https://api.shop.example/mall_v105" + path);
        });
    }

    /** Shop action: checks the member's VAT qualification (pass) or refuses it with a reason. False when there is none. */
    public static boolean checkTax(MallStub s, long member, boolean pass, String reason) throws JSONException {
        synchronized (s) {
            JSONObject t = s.find("addTaxes", "member", member);
            if (t == null) {
                return false;
            }
            t.put("checked", true).put("checkStatus", pass ? 1 : 2).put("reason", pass || reason == null ? "" : reason);
            return true;
        }
    }

    private List<JSONObject> favourites(JSONObject m) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : newest(s.mine("favourites", m), "createDate")) {
            JSONObject p = s.find("products", "id", f.opt("product"));
            if (p != null) {
                out.add(p);
            }
        }
        return out;
    }

    private boolean fillAddress(JSONObject a, MallStub.Req r, long area) throws JSONException {
        if (s.find("areas", "id", area) == null || blank(r.param("consignee")) || blank(r.param("phone")) || blank(r.param("address"))) {
            return false;
        }
        a.put("name", blank(r.param("name")) ? "移动端收货地址" : r.param("name")).put("areaId", area)
                .put("area_tree", s.areaTree(area)).put("areaName", s.areaName(area)).put("address", r.param("address").trim())
                .put("zipCode", r.param("zipCode") == null ? "" : r.param("zipCode").trim())
                .put("consignee", r.param("consignee").trim()).put("phone", r.param("phone").trim());
        return true;
    }

    private void makeDefault(JSONObject m, JSONObject a) throws JSONException {
        for (JSONObject x : s.mine("addresses", m)) {
            x.put("isDefault", x == a);
        }
    }

    /** The member's record of a collection with this id, or null. */
    JSONObject mine(String key, JSONObject m, String id) {
        JSONObject o = s.find(key, "id", id == null ? null : id.trim());
        return o != null && o.optLong("member") == m.optLong("id") ? o : null;
    }

    /** "黑色 64G": the names of the product's own spec values. */
    static String specValue(JSONObject p) {
        StringBuilder sb = new StringBuilder();
        JSONArray own = p.optJSONArray("spcvalues"), specs = p.optJSONArray("specs");
        for (int i = 0; own != null && specs != null && i < own.length(); i++) {
            for (int j = 0; j < specs.length(); j++) {
                JSONArray values = specs.optJSONObject(j).optJSONArray("values");
                for (int k = 0; values != null && k < values.length(); k++) {
                    if (values.optJSONObject(k).optLong("id") == own.optLong(i)) {
                        sb.append(sb.length() > 0 ? " " : "").append(values.optJSONObject(k).optString("value"));
                    }
                }
            }
        }
        return sb.toString();
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    static List<String> ids(String joined) {
        List<String> out = new ArrayList<>();
        for (String id : joined == null ? new String[0] : joined.split(",")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }

    /** Newest first by a date field, then by id. */
    static List<JSONObject> newest(List<JSONObject> list, String dateKey) {
        Collections.sort(list, (a, b) -> {
            int c = b.optString(dateKey).compareTo(a.optString(dateKey));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        });
        return list;
    }

    /** Page pageNumber (1-based) of pageSize entries. */
    static <T> List<T> page(List<T> list, int pageNumber, int pageSize) {
        int size = pageSize > 0 ? pageSize : 10, from = (Math.max(pageNumber, 1) - 1) * size;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    /** JPEG, PNG, GIF, BMP or WebP, by their first bytes. */
    private static boolean isImage(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 12), java.nio.charset.StandardCharsets.ISO_8859_1);
        return head.startsWith("\u00ff\u00d8") || head.startsWith("\u0089PNG") || head.startsWith("GIF8") || head.startsWith("BM")
                || head.startsWith("RIFF") && head.endsWith("WEBP");
    }
}
