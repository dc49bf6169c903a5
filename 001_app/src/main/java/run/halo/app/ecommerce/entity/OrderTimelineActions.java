/*
 * Central set of string codes naming the actions recorded on an order's timeline, covering
 * creation, payment authorisation, failure and payment, manual marking as paid, fulfilment
 * requests and status changes, admin notes, and archiving, cancelling, expiring and deleting
 * orders.
 */
package run.halo.app.ecommerce.entity;

/**
 * 订单时间线动作常量定义，统一管理所有订单动作
 *
 */
public enum OrderTimelineActions {
    /**
     * The empty constant list means the enum has no instances and cannot be instantiated, so it
     * serves only as a holder for its static String fields.
     */
    ;

    /**
     * 下单
     */
    public static final String ORDER_CREATED = "ORDER_CREATED";

    /**
     * 支付预授权中
     */
    public static final String PAYMENT_AUTHORIZING = "PAYMENT_AUTHORIZING";

    /**
     * 支付失败
     */
    public static final String PAYMENT_FAILED = "PAYMENT_FAILED";

    /**
     * 订单已支付
     */
    public static final String PAYMENT_PAID = "PAYMENT_PAID";

    /**
     * 手工标记已支付
     */
    public static final String PAYMENT_MARKED_PAID = "PAYMENT_MARKED_PAID";

    /**
     * 履约已发起
     */
    public static final String FULFILLMENT_REQUESTED = "FULFILLMENT_REQUESTED";

    /**
     * 履约状态变更
     */
    public static final String FULFILLMENT_STATUS_CHANGED = "FULFILLMENT_STATUS_CHANGED";

    /**
     * 订单已归档
     */
    public static final String ORDER_ARCHIVED = "ORDER_ARCHIVED";

    /**
     * 新增管理备注
     */
    public static final String ADMIN_NOTE_ADDED = "ADMIN_NOTE_ADDED";

    /**
     * 订单已取消
     */
    public static final String ORDER_CANCELLED = "ORDER_CANCELLED";

    /**
     * 订单过期
     */
    public static final String ORDER_EXPIRED = "ORDER_EXPIRED";

    /**
     * 订单已删除
     */
    public static final String ORDER_DELETED = "ORDER_DELETED";
}
