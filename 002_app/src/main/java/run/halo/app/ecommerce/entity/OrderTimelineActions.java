package run.halo.app.ecommerce.entity;

/**
 * Constants for order timeline actions.
 *
 * <p>Actions are grouped by domain:</p>
 * <ul>
 *   <li>Order lifecycle: {@link #ORDER_CREATED}, {@link #ORDER_CANCELLED}, {@link #ORDER_EXPIRED},
 *       {@link #ORDER_DELETED}, {@link #ORDER_ARCHIVED}</li>
 *   <li>Payment: {@link #PAYMENT_AUTHORIZING}, {@link #PAYMENT_FAILED},
 *       {@link #PAYMENT_PAID}, {@link #PAYMENT_MARKED_PAID}</li>
 *   <li>Fulfillment: {@link #FULFILLMENT_REQUESTED}, {@link #FULFILLMENT_STATUS_CHANGED}</li>
 *   <li>Admin: {@link #ADMIN_NOTE_ADDED}, {@link #ORDER_ADMIN_CREATED}</li>
 * </ul>
 */
public enum OrderTimelineActions {
    ;

    public static final String ORDER_CREATED = "ORDER_CREATED";

    // Payment phases
    public static final String PAYMENT_AUTHORIZING = "PAYMENT_AUTHORIZING";

    public static final String PAYMENT_FAILED = "PAYMENT_FAILED";

    public static final String PAYMENT_PAID = "PAYMENT_PAID";

    public static final String PAYMENT_MARKED_PAID = "PAYMENT_MARKED_PAID";

    // Fulfillment phases
    public static final String FULFILLMENT_REQUESTED = "FULFILLMENT_REQUESTED";

    public static final String FULFILLMENT_STATUS_CHANGED = "FULFILLMENT_STATUS_CHANGED";

    public static final String ORDER_ARCHIVED = "ORDER_ARCHIVED";

    // Admin actions
    public static final String ADMIN_NOTE_ADDED = "ADMIN_NOTE_ADDED";

    // Order lifecycle
    public static final String ORDER_CANCELLED = "ORDER_CANCELLED";

    public static final String ORDER_EXPIRED = "ORDER_EXPIRED";

    public static final String ORDER_DELETED = "ORDER_DELETED";

    /** 后台创建订单。 */
    public static final String ORDER_ADMIN_CREATED = "ORDER_ADMIN_CREATED";

}
