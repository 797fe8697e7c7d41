/*
 * Holds fixed sample request texts, one per coupon operation, each a JSON-shaped envelope whose
 * lines are separated by HTML <br> tags so it breaks into lines when rendered as HTML. Every
 * constant shares the same outer fields (id, method, sign, source, timestamp, access_key) and
 * differs only in the keys inside data, whose values are short Chinese descriptions of each field
 * rather than real values. The class has no methods or state, so callers only read the constants.
 */
package kr.soltadex.coupon.swagger;

/**
 * Final and made only of static constants, so it serves as a holder; it declares no constructor,
 * so the default public one still allows instances.
 */
public final class CouponNotes {

    /**
     * Each constant is a compile-time constant expression, so the + joins fold into one string and
     * any class reading it gets the text copied in at compile time; editing a sample needs callers
     * recompiled too.
     */
    public final static String SEND_COUPON = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"user_id\": \"登陆用户主键\",<br>" +
            "\"coupon_type_id\": \"券类型\",<br>" +
            "\"vip_id\": \"送券会员\",<br>" +
            "\"team_id\": \"券所属团队\",<br>" +
            "\"count\": \"送券数量\",<br>" +
            "\"activity_id\": \"发送活动\",<br>" +
            "\"remarks\": \"送券说明\"<br>" +
            "}<br>" +
            "}";

    /**
     * Identical text to QUERYCOUPONBYORDERID (data holds order_id and vip_id), so a change to one
     * is not carried to the other.
     */
    public final static String ORDERPAYSUCCESSSENDCOUPON = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_id\": \"订单主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>" +
            "}<br>" +
            "}";
    /**
     * Here the data values themselves describe nested JSON: send_info is one object holding a
     * vip_array list, and coupon_type_array is a list of id/count pairs; the inner quotes are
     * escaped only for Java, so the rendered text shows them unescaped inside the outer string
     * values.
     */
    public final static String BATCHSENDCOUPON = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"send_info\": \"格式：{\"user_id\":\"发券用户\",\"vip_array\":[\"会员1\",\"会员2\"],\"team_id\":\"团队(可为空)\",\"order_id\":\"发券的订单(可为空)\",\"channel_code\":\"券来源:initiative<主动发券>/paysuccess<支付成功发券>\",\"activity_id\":\"发送活动(可为空)\",\"remarks\":\"发券说明\"}\",<br>" +
            "\"coupon_type_array\": \"格式：[{\"id\":\"券类型\",\"count\":\"送券数量\"}]\"<br>" +
            "}<br>" +
            "}";
    public final static String QUERYCOUPONBYORDERID = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_id\": \"订单主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>" +
            "}<br>" +
            "}";
    /**
     * CALCULATIONORDER and SAVEORDERDISCOUNT take the same three data keys: order_id, coupon_id
     * and vip_id.
     */
    public final static String CALCULATIONORDER = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_id\": \"订单主键\",<br>" +
            "\"coupon_id\": \"优惠券主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>" +
            "}<br>" +
            "}";
    public final static String SAVEORDERDISCOUNT = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"order_id\": \"订单主键\",<br>" +
            "\"coupon_id\": \"优惠券主键\",<br>" +
            "\"vip_id\": \"会员主键\"<br>" +
            "}<br>" +
            "}";
    /**
     * Data carries only coupon_id, which its description marks as required.
     */
    public final static String CANCELLATION = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>\"source\": \"WHALE\",<br>" +
            "\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>" +
            "\"data\": {<br>" +
            "\"coupon_id\": \"优惠券主键(不能为空)\"<br>" +
            "}<br>" +
            "}";
}
