package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;

import tools.jackson.core.type.TypeReference;

public class SpecDefinitions extends DefaultJsonColumn<List<Product.SpecDefinition>> {

    public SpecDefinitions() {
        super(new TypeReference<>() {
        });
    }

    public static SpecDefinitions create(List<Product.SpecDefinition> data) {
        var values = new SpecDefinitions();
        values.setData(data);
        return values;
    }
}
