/*
 * Holds sample request texts for creating, modifying, deleting and querying coupon types, in the
 * same <br>-separated, JSON-shaped envelope as the coupon samples. Each data block pairs a field
 * name with a Chinese description of its meaning and format rather than a real value, and the
 * class has no methods or state.
 */
package kr.soltadex.coupon.swagger;

/**
 * Final holder of static constants only; the implicit public constructor still allows instances.
 */
public final class CouponTypeNotes {

    /**
     * The descriptions give the codes each field accepts: coupon_type 1 or 2, verify_way 1 or 2
     * with begin_date and end_date (yyyy-MM-dd) applying to way 1 and verify_day to the fixed-days
     * way, pay_type 1 to 3, and Y/N flags; team_array and product_array are described as JSON
     * arrays passed inside strings.
     */
    public final static String CREATE = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>" +
            "\"user_id\": \"用户id\",<br>" +
            "\"name\": \"名称\",<br>" +
            "\"team_array\": \"可用团队 格式：[{\"team_id\":\"团队1主键\",\"is_contains_child\":\"Y/N\"}]\",<br>" +
            "\"coupon_type\": \"优惠方式，1：金额，2：打折\",<br>" +
            "\"min_amount\": \"最低消费金额\",<br>" +
            "\"coupon_value\": \"优惠金额或折扣\",<br>" +
            "\"verify_way\": \"有效期方式：1：固定开始与结束时间，2：固定天数\",<br>" +
            "\"verify_day\": \"有效期固定天数\",<br>" +
            "\"is_usemore\": \"是否支持多张使用 Y/N\",<br>" +
            "\"pay_type\": \"适用订单支付方式，1：不限制，2：在线支付，3：线下支付\",<br>" +
            "\"begin_date\": \"有效期方式为1是的开始时间，格式：yyyy-MM-dd\",<br>" +
            "\"end_date\": \"有效期方式为1是的结束时间，格式：yyyy-MM-dd\",<br>" +
            "\"product_array\": \"适合商品，格式：[{\"product_id\":\"商品1主键\",\"product_num\":\"1\"}]\",<br>" +
            "\"description\": \"描述\",<br>" +
            "\"remark\": \"备注\"<br>" +
            "}<br>" +
            "}";
    /**
     * Same data keys as CREATE plus an id naming the record to change; the outer envelope has its
     * own id too, so the two id keys sit at different levels.
     */
    public final static String MODIFY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>" +
            "\"user_id\": \"用户id\",<br>" +
            "\"id\": \"团队等级主键\",<br>" +
            "\"name\": \"名称\",<br>" +
            "\"team_array\": \"可用团队 格式：[{\"team_id\":\"团队1主键\",\"is_contains_child\":\"Y/N\"}]\",<br>" +
            "\"coupon_type\": \"优惠方式，1：金额，2：打折\",<br>" +
            "\"min_amount\": \"最低消费金额\",<br>" +
            "\"coupon_value\": \"优惠金额或折扣\",<br>" +
            "\"verify_way\": \"有效期方式：1：固定开始与结束时间，2：固定天数\",<br>" +
            "\"verify_day\": \"有效期固定天数\",<br>" +
            "\"is_usemore\": \"是否支持多张使用\",<br>" +
            "\"pay_type\": \"适用订单支付方式，1：不限制，2：在线支付，3：线下支付\",<br>" +
            "\"begin_date\": \"有效期方式为1是的开始时间，格式：yyyy-MM-dd\",<br>" +
            "\"end_date\": \"有效期方式为1是的结束时间，格式：yyyy-MM-dd\",<br>" +
            "\"product_array\": \"适合商品，格式：[{\"product_id\":\"商品1主键\",\"product_num\":\"1\"}]\",<br>" +
            "\"description\": \"描述\",<br>" +
            "\"remark\": \"备注\"<br>" +
            "}<br>" +
            "}";
    /**
     * Data carries only the record id and the user_id of the logged-in user.
     */
    public final static String DELETE = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>" +
            "\"id\": \"券id\",<br>" +
            "\"user_id\": \"登陆用户主键\"<br>" +
            "}<br>" +
            "}";

    /**
     * Data carries only the id to look up.
     */
    public final static String QUERY = "测试参数<br>{<br>\"id\": \"string\",<br>\"method\": \"string\",<br>\"sign\": \"string\",<br>" +
            "\"source\": \"WHALE\",<br>\"timestamp\": \"string\",<br>\"access_key\": \"string\",<br>\"data\": {<br>" +
            "\"id\": \"券id\",<br>" +
            "}<br>" +
            "}";
}
