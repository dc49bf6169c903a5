/*
 * Converts between an int count of cents and a two-decimal dollar string, for example 5990 to
 * "59.90" and "123.12" to 12312.
 */
package run.halo.post.resrict.read.starter.payment.utils;

import java.math.BigDecimal;

public class AmountUtils {
    public static String CentToDollar(int cent){
        // The division is exact for any int, so setScale(2) needs no rounding mode: 5990/100 is
        // 59.9, then padded to 59.90.
        return new BigDecimal(cent).divide(new BigDecimal(100)).setScale(2).toString();
    }

    public static int DollarToCent(String dollar){
        return new BigDecimal(dollar).multiply(new BigDecimal(100)).intValue();
    }

    public static void main(String[] args) {
        System.out.println(CentToDollar(5990));
        System.out.println(DollarToCent("123.12"));
    }
}
