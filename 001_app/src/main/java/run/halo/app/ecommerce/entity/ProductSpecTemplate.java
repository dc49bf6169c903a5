package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.TemplateValues;


/**
 * A reusable spec, such as a colour, with the values products have used for it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "product_spec_templates")
public class ProductSpecTemplate {

    @Id
    private Long id;

    private String name;

    private TemplateValues specValues;

    private Instant createdAt;

    private Instant updatedAt;
}
