package org.dizitart.no2.support.exchange;

import java.util.function.Supplier;
import lombok.Data;
import org.dizitart.no2.Nitrite;

/**
 * Stand-in for Nitrite's export options: where the database to export comes from.
 */
@Data
public class ExportOptions {
    private Supplier<Nitrite> nitriteFactory;
}
