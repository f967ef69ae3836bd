/*
 * Holds the app's fixed URLs as static string constants that other classes read directly. Rules
 * lists links to policy pages. Services lists backend endpoints: most append a service name to a
 * gateway URL whose query already ends with service=, a few point to .do paths under basePath, and
 * one reaches an outside coordinate conversion API. Because basePath and gateway are constant
 * expressions, each endpoint built from them is a compile-time constant that javac copies into the
 * classes that use it, so a change to basePath reaches those callers only after they are
 * recompiled.
 */
package cn.lorlavik.tekismmall.config;

/**
 * Serves only to hold nested classes of constants; being final, it cannot be subclassed, and it
 * keeps no state of its own.
 */
public final class AppConfig {
    /**
     * These page links are written out in full and do not depend on Services.basePath, so moving
     * the API host leaves them unchanged.
     */
    public static final class Rules {
        /** 销售协议 */
        public static final String sales = "http://m.mall.example/static/rules/services.htm";

        /** 注册用户协议 */
        public static final String registerAgreement = "http://m.mall.example/static/rules/agreements.htm";

        /** 发票须知 */
        public static final String invoice = "http://m.mall.example/static/rules/invoice.htm";
    }

    /**
     * Every endpoint here except baiduCoordsConvert starts with basePath, so the API host and
     * versioned path are set in one place. Gateway endpoints differ only in their service value,
     * while the .do endpoints add their own path after basePath.
     */
    public static final class Services {

        /**
         * Its last path segment also serves as the API version, so renaming that segment changes
         * api_version as well as every endpoint URL.
         */
        private static final String basePath = "https://api.mall.example/mall_v105";

        /**
         * Computed when the class is initialized rather than at compile time, because substring is
         * a method call. lastIndexOf finds the final slash and adding one skips past it, so the
         * result here is mall_v105; if basePath had no slash, lastIndexOf would give -1 and the
         * whole string would be returned.
         */
        public static final String api_version = basePath.substring(basePath.lastIndexOf('/') + 1);

        /** 服务调用入口 */
        private static final String gateway = basePath + "/gateway.do?service=";

        /**
         * Each gateway URL already contains ?service= followed by the name, so a caller that adds
         * more query parameters must join them with an ampersand, not a second question mark. This
         * login uses member_login, a different service from loginCheck below.
         */
        public static final String loginUrl = gateway + "member_login";

        /** 首页信息 */
        public static final String homeIndex = gateway + "home_index";

        /** 首页推荐 */
        public static final String homeCategory = gateway + "home_category";

        /** pos1 */
        public static final String homePos1 = gateway + "home_banner";

        /** pos2 */
        public static final String homePos2 = gateway + "home_pos2";

        /** pos3 */
        public static final String homePos3 = gateway + "home_pos3";

        /** pos4 */
        public static final String homePos4 = gateway + "home_pos4";

        /** 合作品牌商 */
        public static final String homeCross = gateway + "home_cross";

        /** 友情链接 */
        public static final String homeLinks = gateway + "home_links";

        /** APP启动广告 */
        public static final String startAds = gateway + "start_ads";

        /** 登录验证 */
        public static final String loginCheck = gateway + "login_check";

        /** 顾客注册 */
        public static final String memberRegister = gateway + "member_register";

        /** 顾客信息  */
        public static final String AccountMessage = gateway + "member_query";

        /**忘记密码*/
        public static final String resetPassword = gateway + "reset_passwd";

        /**商品列表 */
        public static final String getProductList = gateway + "product_list";
        /** 商品搜索 */
        public static final String searchProducts = gateway + "search";

        /** 商品所属分类列表 */
        public static final String getProductCategorys = basePath + "/mobile/product/categorys.do";

        /** 获取商品评论列表 */
        public static final String getProductComments = gateway + "comment_query";

        /** 保存商品评论 */
        public static final String saveComment = gateway + "order_comment";

        /** 获取图形验证码 */
        public static final String getValidateImage = basePath + "/mobile/validate_code.do";

        /** 检验用户名是否存在 */
        public static final String checkUsername = gateway + "check_mobile";

        /** 获取短信验证码 */
        public static final String smsCodeSend = gateway + "sms_code";
        /**
         * A second SMS code service next to smsCodeSend; both share the gateway prefix and differ
         * only in the service name sent, which is member_sms_code here.
         */
        public static final String memberSmsCode = gateway + "member_sms_code";

        /** 提交短信验证码 */
        public static final String smsCodeCheck = gateway + "sms_code_check";

        /** 顾客收藏列表 */
        public static final String favoriteList = basePath + "/mobile/member/favorite_list.do";

        /**
         * Gateway form of the favorites list, beside favoriteList, which calls a .do path under
         * basePath instead; the two build different URLs.
         */
        public static final String myFavoriteList = gateway + "member_favourite";
        /** 删除顾客收藏列表 */
        public static final String favoriteDelete = basePath + "/mobile/member/delete_favorites.do";
        /**
         * Gateway counterpart of favoriteDelete, paired with myFavoriteList in the same way, using
         * the service name member_favourite_delete.
         */
        public static final String favoriteListDelete = gateway + "member_favourite_delete";

        /** 获取商品详情 */
        public static final String productDetail = gateway + "product_query";

        /** 查询商品其他信息 */
        public static final String queryProductOtherInfo = gateway + "product_query_other";

        /** 查询商品优惠券信息(普通商品) */
        public static final String productOrderCouponQuery = gateway + "order_product_coupon";
        /** 添加收藏 */
        public static final String addFavorite = gateway + "member_favourite_add";

        /** 查询商品优惠券信息(购物车商品) */
        public static final String cartOrderCouponQuery = gateway + "order_cart_coupon";

        /** 检查是否已存在 */
        public static final String checkExists = gateway + "siblings_check";
        /** 获取购物车商品列表 */
        public static final String cartQuery = gateway + "cart_query";

        /** 添加商品到购物车 */
        public static final String addToCart = gateway + "cart_add";

        /** 更新购物车中商品 */
        public static final String cartUpdate = gateway + "cart_update";

        /** 查询顾客历史 */
        public static final String history = gateway + "member_history";

        /** 删除查询顾客历史 */
        public static final String historyDelete = gateway + "member_history_delete";

        /** 获取默认地址  */
        public static final String defaultAddressQuery = gateway + "address_default";

        /** 获取用户地址列表 */
        public static final String addressList = gateway + "address_query";

        /** 添加地址 */
        public static final String addressAdd = gateway + "address_add";

        /** 更新地址 */
        public static final String addressEdit = gateway + "address_edit";

        /** 删除地址 */
        public static final String addressDelete = gateway + "address_delete";

        /** 设置默认地址 */
        public static final String addressSetDefault = gateway + "address_set_default";

        /** 下单(前确认) */
        public static final String orderconfirm = gateway + "order_confirm";
        /** 查询优惠券 */
        public static final String coupon = gateway + "member_coupon";

        /** 获取支持的支付方式列表 */
        public static final String paymentMethodQuery = gateway + "pay_method_query";

        /** 获取物流方式列表 */
        public static final String shippingMethodQuery = gateway + "smethod_query";

        /** 获取订单的物流运费 */
        public static final String orderFreightQuery = gateway + "freight_query";

        /** 生成订单(购物车模式) */
        public static final String cartOrder2 = gateway + "order_by_cart1";

        /** 查询顾客当前可用积分 */
        public static final String orderBeanQuery = gateway + "order_bean_qeury";

        /** 生成订单(立即支付) */
        public static final String createOrder1 = gateway + "order_by_product1";
        /**获取物流公司列表**/
        public static final String getTrans = gateway + "apply_deliveryCorp_list";

        /*** 查询订单列表 */
        public static final String orderListUrl = gateway + "order_list";

        /** 查询订单详情 */
        public static final String orderDetails = gateway + "order_detail";

        /** 订单操作 */
        public static final String orderEditUrl = basePath + "/mobile/order/manage.do";

        /** 查询物流信息 */
        public static final String shippingTrace = gateway + "shipping_query";

        /** 支付宝订单支付 */
        public static final String alipayOrder = gateway + "order_alipay_pay";

        /** 获取最新版本信息 */
        public static final String latestVersionQuery = gateway + "check_update";

        /** 上传头像 */
        public static final String uploadHead = gateway + "member_head";

        /** 银联订单支付 */
        public static final String unionOrderPay = gateway + "order_union_pay";

        /** 绑定手机 */
        public static final String memberBindMobile = gateway + "member_bind_mobile";

        /**获取积分数据 **/
        public static final String GetBeansData = gateway + "bean_list";

        /**个人中心**/
        public static final String accountIndexQuery = gateway + "member_center";

        /**增票资质添加**/
        public static final String addBill = gateway + "addtax_add";

        /**增票资质查询**/
        public static final String getBillData = gateway + "addtax_list";

        /**增票资质删除**/
        public static final String DeleteBillData = gateway + "addtax_delete";

        /**添加图片**/
        public static final String addTaxFiles = gateway + "addtax_file";

        /**获取服务列表**/
        public static final String appListQuery = gateway + "apply_record_list";

        /**提交申请**/
        public static final String SubmitApply = gateway + "apply_save";

        /**取消申请 */
        public static final String CancleRepair = gateway + "apply_paynot";

        /**申请服务 **/
        public static final String Repair = gateway + "apply_repair_report";

        /**获取详情**/
        public static final String GetServiceDetailList = gateway + "apply_edit";

        /**获取详情**/
        public static final String CustomerDetail = gateway + "apply_view";

        /**微信订单支付**/
        public static final String wxOrderPay = gateway + "order_wx_pay";

        /**上传问题**/
        public static final String uploadQuestion = gateway + "feedback_add";

        /** 用于回寄物流的订单列表*/
        public static final String applyOrderListQuery = gateway + "apply_order_list";

        /**申请退货**/
        public static final String ApplyReturn = gateway + "apply_return";

        /**已收到货**/
        public static final String applyConfirmRecieved = gateway + "apply_confirm_recieved";

        /**上传服务图片**/
        public static final String uploadSingleImage = gateway + "upload_image";

        /**申请支付**/
        public static final String applyPay = gateway + "apply_pay";

        /**
         * The only Services endpoint not built from basePath, so it ignores any change to the API
         * host. It points to the Baidu Map coordinate conversion API and ends with a question
         * mark, so callers append their parameters straight after it.
         */
        public static final String baiduCoordsConvert = "http://api.map.baidu.com/geoconv/v1/?";
    } // ~ Services
}
