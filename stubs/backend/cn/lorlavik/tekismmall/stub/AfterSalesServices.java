// The mall_v105 backend stand-in's services for after-sales applications (return, exchange, repair) and the shop's actions on them.
package cn.lorlavik.tekismmall.stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static cn.lorlavik.tekismmall.stub.MallStub.ok;
import static cn.lorlavik.tekismmall.stub.MallStub.reply;
import static cn.lorlavik.tekismmall.stub.MemberServices.blank;
import static cn.lorlavik.tekismmall.stub.MemberServices.money;
import static cn.lorlavik.tekismmall.stub.MemberServices.newest;
import static cn.lorlavik.tekismmall.stub.MemberServices.page;

/**
 * Application status: -1 closed, 0 done, 1 waiting for review, 2 approved (send goods back), 3 refused, 4 goods on the way,
 * 5 goods received, 7 repairing, 8 returning to the member, 9 member received, 11 checked (repair fee to settle).
 * Repair status: 2 fee to settle, 3 repairing, -1 repair refused.
 */
public class AfterSalesServices {

    private static final String[] APPLY = {"id", "createDate", "sn", "contact", "phone", "area", "address", "zipCode", "reason",
            "buyDate", "description", "checked", "status", "type", "invoiceImage", "productImages", "items"};
    private static final String SHOP = "商城客服";
    private final MallStub s;

    AfterSalesServices(MallStub s) {
        this.s = s;
        s.service("apply_order_list", r -> {
            JSONObject m = r.member();
            List<JSONObject> orders = new ArrayList<>();
            for (JSONObject o : newest(s.mine("orders", m), "createDate")) {
                if (eligible(o)) {
                    orders.add(o);
                }
            }
            int size = r.intParam("pageSize", 10) > 0 ? r.intParam("pageSize", 10) : 10, number = Math.max(1, r.intParam("pageNumber", 1));
            JSONArray out = new JSONArray();
            for (JSONObject o : page(orders, number, size)) {
                JSONArray items = new JSONArray();
                boolean open = false;
                for (JSONObject i : items(o)) {
                    open |= left(o, i) > 0;
                    items.put(new JSONObject().put("id", i.getLong("id")).put("fullName", i.optString("fullName")).put("price", money(i.optDouble("price")))
                            .put("quantity", i.optInt("quantity")).put("specification", i.optString("specs")).put("productId", i.optLong("product"))
                            .put("sn", i.optString("sn")).put("thumbnail", i.optString("thumbnail")));
                }
                out.put(new JSONObject().put("canApply", open ? 0 : 1).put("id", o.getLong("id")).put("sn", o.optString("sn"))
                        .put("amountPaid", money(o.optDouble("amount"))).put("createDate", o.optString("createDate")).put("orderStatus", o.optInt("status"))
                        .put("type", o.optInt("type")).put("itemsCount", items.length()).put("items", items));
            }
            return ok("pageNumber", number, "pageSize", size, "pageCount", (orders.size() + size - 1) / size, "oders", out);
        });
        s.service("apply_record_list", r -> {
            String status = r.param("status") == null ? "" : r.param("status").trim(), type = r.param("type") == null ? "" : r.param("type").trim();
            List<JSONObject> applies = new ArrayList<>();
            for (JSONObject a : newest(s.mine("applies", r.member()), "createDate")) {
                int st = settle(a).optInt("status");
                boolean shown = status.isEmpty() || ("-2".equals(status) ? st > 0 && st != 3 && st != 9 : status.equals(String.valueOf(st)));
                if (shown && (type.isEmpty() || type.equals(a.optString("type")))) {
                    applies.add(a);
                }
            }
            int size = r.intParam("pageSize", 10) > 0 ? r.intParam("pageSize", 10) : 10, number = Math.max(1, r.intParam("pageNumber", 1));
            JSONArray out = new JSONArray();
            for (JSONObject a : page(applies, number, size)) {
                out.put(new JSONObject(a, APPLY));
            }
            return ok("pageNumber", number, "pageSize", size, "pageCount", (applies.size() + size - 1) / size, "applys", out);
        });
        s.service("apply_edit", r -> {
            JSONObject o = order(r.member(), r.param("sn"));
            if (o == null) {
                return reply(1, "message", "该订单不能申请售后");
            }
            long area = o.optLong("areaId");
            JSONArray items = new JSONArray();
            for (JSONObject i : items(o)) {
                if (left(o, i) > 0) {
                    items.put(new JSONObject().put("id", i.getLong("id")).put("name", i.optString("name")).put("quantity", left(o, i))
                            .put("price", money(i.optDouble("price"))).put("weight", i.optDouble("weight")).put("spValuesStr", i.optString("specs"))
                            .put("thumbnail", i.optString("thumbnail")).put("productId", i.optLong("product")).put("sn", i.optString("sn")));
                }
            }
            JSONObject order = new JSONObject(o, new String[]{"id", "createDate", "sn", "phone", "consignee", "areaId", "address", "zipCode"})
                    .put("areaTree", s.areaTree(area)).put("areaName", s.areaName(area));
            return ok("order", order, "items", items);
        });
        s.service("apply_save", r -> {
            JSONObject m = r.member();
            JSONObject o = order(m, r.param("sn"));
            int type = r.intParam("applytype", 3);
            long area = r.longParam("areaId");
            if (o == null || type < 1 || type > 3 || s.find("areas", "id", area) == null || blank(r.param("consignee")) || blank(r.param("phone"))
                    || blank(r.param("address")) || blank(r.param("reason"))) {
                return reply(1, "message", "申请信息不完整");
            }
            JSONArray items = new JSONArray();
            for (String id : MemberServices.ids(r.param("itemId"))) {
                JSONObject i = null;
                for (JSONObject x : items(o)) {
                    i = x.optString("id").equals(id) ? x : i;
                }
                int n = r.intParam("quantity_" + id, 0);
                if (i == null || n < 1 || n > left(o, i)) {
                    return reply(1, "message", "申请数量不正确");
                }
                items.put(new JSONObject().put("id", i.getLong("id")).put("name", i.optString("name")).put("sn", i.optString("sn")).put("quantity", n)
                        .put("weight", i.optDouble("weight")).put("price", money(i.optDouble("price"))).put("thumbnail", i.optString("thumbnail")));
            }
            if (items.length() == 0) {
                return reply(1, "message", "请选择至少一件商品");
            }
            JSONArray images = new JSONArray();
            for (String url : MemberServices.ids(r.param("imgs"))) {
                images.put(url);
            }
            long id = s.nextId();
            JSONObject a = new JSONObject().put("id", id).put("member", m.getLong("id")).put("order", o.optString("sn"))
                    .put("sn", sn(id)).put("createDate", MallStub.now())
                    .put("contact", r.param("consignee").trim()).put("phone", r.param("phone").trim()).put("areaId", area).put("area", s.areaName(area))
                    .put("address", r.param("address").trim()).put("zipCode", r.param("zipCode") == null ? "" : r.param("zipCode").trim())
                    .put("reason", r.param("reason").trim()).put("description", r.param("reason").trim()).put("buyDate", o.optString("createDate"))
                    .put("checked", false).put("status", 1).put("type", type).put("invoiceImage", "").put("productImages", images)
                    .put("items", items).put("logs", new JSONArray());
            s.list("applies").put(a);
            log(s, a, "提交售后申请，等待审核", m.optString("username"), r.ip);
            return ok("sn", a.getString("sn"));
        });
        s.service("apply_view", r -> {
            JSONObject a = apply(r.member(), r.param("sn"));
            if (a == null) {
                return reply(1);
            }
            JSONObject repair = a.optJSONObject("repair");
            // Refund of a return: done when the application is done, failed when it is closed or refused.
            int st = a.optInt("status");
            double refund = 0;
            for (int i = 0; a.optInt("type") == 1 && i < a.getJSONArray("items").length(); i++) {
                JSONObject item = a.getJSONArray("items").getJSONObject(i);
                refund += item.optDouble("price") * item.optInt("quantity");
            }
            return ok("apply", new JSONObject(a, APPLY), "items", a.get("items"), "logs", a.get("logs"),
                    "repair", repair == null ? new JSONObject().put("amount", money(0))
                            : new JSONObject(repair, new String[]{"id", "createDate", "operator", "status"})
                            .put("amount", money(repair.optDouble("amount"))).put("report", true),
                    "refund", new JSONObject().put("amount", money(refund)).put("bank", "原路退回").put("memo", a.optString("reason"))
                            .put("createDate", a.optString("createDate")).put("status", st == 0 ? "0" : st == -1 || st == 3 ? "-1" : "1"));
        });
        s.service("apply_confirm_recieved", r -> {
            JSONObject m = r.member();
            JSONObject a = apply(m, r.param("sn"));
            if (a == null || a.optInt("status") != 8) {
                return reply(1);
            }
            a.put("status", 9);
            log(s, a, "用户确认收货", m.optString("username"), r.ip);
            return ok();
        });
        s.service("apply_repair_report", r -> {
            JSONObject a = apply(r.member(), r.param("sn"));
            JSONObject repair = a == null ? null : a.optJSONObject("repair");
            if (repair == null) {
                return reply(1);
            }
            return ok("report", new JSONObject(repair, new String[]{"id", "createDate", "operator", "facade", "facadeDescription", "performance",
                    "performanceDesc", "free"}).put("amount", money(repair.optDouble("amount"))));
        });
        s.service("apply_pay", r -> {
            JSONObject m = r.member();
            JSONObject a = apply(m, r.param("sn"));
            JSONObject repair = a == null ? null : a.optJSONObject("repair");
            if (repair == null || repair.optInt("status") != 2) {
                return reply(1);
            }
            JSONObject o = s.find("orders", "sn", repair.optString("order"));
            if (o == null || o.optInt("status") != 1) {
                o = repairOrder(a, repair.optDouble("amount"));
                repair.put("order", o.getString("sn"));
                log(s, a, "用户选择支付维修费用，订单" + o.getString("sn"), m.optString("username"), r.ip);
            }
            return ok("sn", o.getString("sn"));
        });
        s.service("apply_paynot", r -> {
            JSONObject m = r.member();
            JSONObject a = apply(m, r.param("sn"));
            JSONObject repair = a == null ? null : a.optJSONObject("repair");
            if (repair == null || repair.optInt("status") != 2) {
                return reply(1);
            }
            JSONObject o = s.find("orders", "sn", repair.optString("order"));
            if (o != null && o.optInt("status") == 1) {
                o.put("status", -1);
                CoreServices.log(o, "订单已取消：用户取消维修");
            }
            repair.put("status", -1);
            a.put("status", 8);
            log(s, a, "用户取消维修，物品寄回用户途中", m.optString("username"), r.ip);
            return ok();
        });
        s.service("apply_deliveryCorp_list", r -> {
            List<JSONObject> corps = new ArrayList<>();
            for (int i = 0; i < s.list("deliveryCorps").length(); i++) {
                corps.add(s.list("deliveryCorps").getJSONObject(i));
            }
            corps.sort((x, y) -> Integer.compare(x.optInt("orders"), y.optInt("orders")));
            return ok("deliveryCorps", new JSONArray(corps));
        });
        s.service("apply_return", r -> {
            JSONObject m = r.member();
            JSONObject a = apply(m, r.param("sn"));
            JSONObject corp = s.find("deliveryCorps", "id", r.param("deliveryCorp"));
            String freight = r.param("freight") == null ? "" : r.param("freight").trim();
            if (a == null || a.optInt("status") != 2 || corp == null || blank(r.param("trackingNo")) || !freight.matches("\\d+(\\.\\d+)?")) {
                return reply(1);
            }
            a.put("status", 4).put("shipping", new JSONObject().put("deliveryCorp", corp.optString("name")).put("freight", Double.parseDouble(freight))
                    .put("trackingNo", r.param("trackingNo").trim()).put("memo", r.param("memo") == null ? "" : r.param("memo")));
            log(s, a, "用户寄回商品：" + corp.optString("name") + " " + r.param("trackingNo").trim(), m.optString("username"), r.ip);
            return ok();
        });
    }

    /** Shop action: audits a waiting application; passed ones wait for the goods, refused ones end. */
    public static boolean auditApply(MallStub s, String sn, boolean pass) throws JSONException {
        synchronized (s) {
            JSONObject a = s.find("applies", "sn", sn);
            if (a == null || a.optInt("status") != 1) {
                return false;
            }
            a.put("checked", true).put("status", pass ? 2 : 3);
            log(s, a, pass ? "审核通过，请寄回商品" : "审核不通过", SHOP, "");
            return true;
        }
    }

    /** Shop action: the goods sent back have arrived. */
    public static boolean receiveApply(MallStub s, String sn) throws JSONException {
        synchronized (s) {
            JSONObject a = s.find("applies", "sn", sn);
            if (a == null || a.optInt("status") != 4) {
                return false;
            }
            a.put("status", 5);
            log(s, a, "商城已收到商品，等待检测", SHOP, "");
            return true;
        }
    }

    /** Shop action: diagnostic report of received goods; amount 0 repairs for free, otherwise the member pays or refuses. */
    public static boolean repairApply(MallStub s, String sn, boolean facade, boolean performance, double amount) throws JSONException {
        synchronized (s) {
            JSONObject a = s.find("applies", "sn", sn);
            if (a == null || a.optInt("status") != 5) {
                return false;
            }
            boolean free = amount <= 0;
            a.put("status", free ? 7 : 11).put("repair", new JSONObject().put("id", s.nextId()).put("createDate", MallStub.now()).put("operator", SHOP)
                    .put("status", free ? 3 : 2).put("facade", facade).put("facadeDescription", facade ? "外观有磨损" : "")
                    .put("performance", performance).put("performanceDesc", performance ? "功能异常，需要维修" : "").put("free", free).put("amount", free ? 0 : amount));
            log(s, a, free ? "检测完成，免费维修中" : "检测完成，维修费用￥" + money(amount) + "，等待用户结算", SHOP, "");
            return true;
        }
    }

    /** Shop action: sends the goods back to the member (after repair or exchange). */
    public static boolean sendBackApply(MallStub s, String sn) throws JSONException {
        synchronized (s) {
            JSONObject a = s.find("applies", "sn", sn);
            if (a == null || a.optInt("status") < 5 || a.optInt("status") == 8 || a.optInt("status") == 9) {
                return false;
            }
            a.put("status", 8);
            log(s, a, "物品已寄出，返回用户途中", SHOP, "");
            return true;
        }
    }

    /** A numbered sn as the core gives orders: date and id, e.g. "2024031005004". */
    private static String sn(long id) {
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", id);
    }

    private static void log(MallStub s, JSONObject a, String content, String operator, String ip) throws JSONException {
        a.getJSONArray("logs").put(new JSONObject().put("id", s.nextId()).put("createDate", MallStub.now()).put("content", content)
                .put("operator", operator).put("ip", ip));
    }

    /** Once the repair fee's order is paid, the repair starts. */
    private JSONObject settle(JSONObject a) throws JSONException {
        JSONObject repair = a.optJSONObject("repair");
        JSONObject o = repair == null || repair.optInt("status") != 2 ? null : s.find("orders", "sn", repair.optString("order"));
        if (o != null && o.optInt("status") != 1 && o.optInt("status") != -1) {
            repair.put("status", 3);
            a.put("status", 7);
            log(s, a, "维修费用已支付，物品维修中", SHOP, "");
        }
        return a;
    }

    private JSONObject apply(JSONObject m, String sn) throws JSONException {
        JSONObject a = s.find("applies", "sn", sn);
        return a != null && a.optLong("member") == m.optLong("id") ? settle(a) : null;
    }

    /** The member's completed order with this sn, or null. */
    private JSONObject order(JSONObject m, String sn) {
        JSONObject o = s.find("orders", "sn", sn);
        return o != null && o.optLong("member") == m.optLong("id") && eligible(o) ? o : null;
    }

    private static boolean eligible(JSONObject o) {
        return o.optInt("status", -1) == 0 && o.optInt("type", 1) == 1;
    }

    private static List<JSONObject> items(JSONObject o) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; o.optJSONArray("items") != null && i < o.optJSONArray("items").length(); i++) {
            out.add(o.optJSONArray("items").optJSONObject(i));
        }
        return out;
    }

    /** How many of an order item are not under an open or finished application. */
    private int left(JSONObject o, JSONObject item) {
        int n = item.optInt("quantity");
        for (JSONObject a : s.all("applies", "order", o.optString("sn"))) {
            JSONArray items = a.optJSONArray("items");
            for (int i = 0; a.optInt("status") != -1 && a.optInt("status") != 3 && i < items.length(); i++) {
                n -= items.optJSONObject(i).optLong("id") == item.optLong("id") ? items.optJSONObject(i).optInt("quantity") : 0;
            }
        }
        return n;
    }

    /** An unpaid service order (type 2) for the repair fee, sent to the application's contact. */
    private JSONObject repairOrder(JSONObject a, double amount) throws JSONException {
        long id = s.nextId();
        JSONObject item = new JSONObject().put("id", s.nextId()).put("product", 0).put("sn", "").put("name", "维修费用")
                .put("fullName", "维修费用（售后" + a.optString("sn") + "）").put("specs", "").put("price", amount).put("quantity", 1).put("weight", 0)
                .put("thumbnail", s.imageUrl("repair.png")).put("commented", true);
        JSONObject o = new JSONObject().put("id", id).put("member", a.getLong("member")).put("sn", sn(id))
                .put("createDate", MallStub.now()).put("status", 1).put("type", 2).put("freight", 0.0).put("amount", amount).put("consignee", a.optString("contact"))
                .put("phone", a.optString("phone")).put("areaId", a.optLong("areaId")).put("address", a.optString("area") + " " + a.optString("address"))
                .put("zipCode", a.optString("zipCode")).put("shipped", false).put("deliveryCorp", "").put("trackNo", "").put("shippingStatus", "none").put("traces", new JSONArray())
                .put("items", new JSONArray().put(item)).put("logs", new JSONArray());
        CoreServices.log(o, "订单已创建");
        s.list("orders").put(o);
        return o;
    }
}
