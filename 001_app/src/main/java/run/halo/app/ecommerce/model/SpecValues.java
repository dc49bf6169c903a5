package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.ProductVariant;

import tools.jackson.core.type.TypeReference;

public class SpecValues extends DefaultJsonColumn<List<ProductVariant.SpecValue>> {

    public SpecValues() {
        super(new TypeReference<>() {
        });
    }

    public static SpecValues create(List<ProductVariant.SpecValue> data) {
        var values = new SpecValues();
        values.setData(data);
        return values;
    }
}
