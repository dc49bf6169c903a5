/*
 * Wraps a list of product spec definition values in a DefaultJsonColumn, and create builds one
 * around a given list.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;

import tools.jackson.core.type.TypeReference;

public class TemplateValues extends DefaultJsonColumn<List<Product.SpecDefinitionValue>> {

    public TemplateValues() {
        // The empty anonymous subclass keeps the full generic list type available at runtime.
        super(new TypeReference<>() {
        });
    }

    public static TemplateValues create(List<Product.SpecDefinitionValue> data) {
        var values = new TemplateValues();
        values.setData(data);
        return values;
    }
}
