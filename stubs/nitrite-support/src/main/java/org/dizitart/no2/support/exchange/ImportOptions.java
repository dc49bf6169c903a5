package org.dizitart.no2.support.exchange;

import java.util.function.Supplier;
import lombok.Data;
import org.dizitart.no2.Nitrite;

/**
 * Stand-in for Nitrite's import options: where the database to import into comes from.
 */
@Data
public class ImportOptions {
    private Supplier<Nitrite> nitriteFactory;
}
