package run.halo.app.ecommerce.model;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import java.math.BigDecimal;

import lombok.Builder;

/**
 * 管理员创建订单项。
 *
 * <p>管理员可自定义价格。</p>
 *
 */
@Builder
@Schema(description = "管理员创建订单项")
public record AdminOrderCreateItem(
    @NotNull
    @Schema(description = "产品变体 ID", requiredMode = REQUIRED)
    Long productVariantId,

    @NotNull
    @Min(1)
    @Schema(description = "数量", requiredMode = REQUIRED)
    Integer quantity,

    @NotNull
    @Schema(description = "自定义价格（管理员定价）", requiredMode = REQUIRED)
    BigDecimal customPrice
) {
}
