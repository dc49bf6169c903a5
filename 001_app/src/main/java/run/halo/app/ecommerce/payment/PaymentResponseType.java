package run.halo.app.ecommerce.payment;

/**
 * How a started payment is handed to the payer: a QR code URL to scan, or the parameters a mini
 * program pays with.
 */
public enum PaymentResponseType {
    QRCODE_URL,
    MINI_PROGRAM
}
