/*
 * Holds optional customer filter criteria as an immutable record with a builder, and adds part of
 * them as documented query parameters to a springdoc functional-route operation.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer.CustomerStatus;
import run.halo.app.ecommerce.entity.Customer.CustomerType;

/**
 * Lombok's builder lets callers set only some criteria; components left unset stay null.
 */
@Schema(description = "客户查询条件")
@Builder
public record CustomerQuery(
    @Schema(description = "关联的 Halo 用户 ID")
    String userId,

    @Schema(description = "客户 email")
    String email,

    @Schema(description = "模糊搜索关键字，匹配展示名、邮箱、电话")
    String keyword,

    @Schema(description = "客户状态")
    CustomerStatus status,

    @Schema(description = "客户类型")
    CustomerType type
) {

    /**
     * Mutates the given operation builder in place and reads no record instance, so it describes
     * the API rather than a particular query.
     */
    public static void buildParameters(org.springdoc.core.fn.builders.operation.Builder builder) {
        // Only keyword, status and type are declared, each optional; userId and email get no entry
        // here.
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("keyword")
                .description("The keyword to search customers by name, email, or phone.")
                .required(false)
                .implementation(String.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("status")
                .description("Customer status")
                .required(false)
                .implementation(CustomerStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("type")
                .description("Customer type")
                .required(false)
                .implementation(CustomerType.class)
            );
    }
}
