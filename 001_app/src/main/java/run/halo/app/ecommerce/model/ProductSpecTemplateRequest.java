package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

import run.halo.app.ecommerce.entity.Product;

/**
 * A spec template to create or update.
 */
@Data
public class ProductSpecTemplateRequest {

    @NotBlank
    @Size(max = 255)
    private String name;

    private List<Product.SpecDefinitionValue> values;
}
