/*
 * Request body for an order created by an admin: a required username, a non-empty item list whose
 * elements are each validated through @Valid, optional buyer notes, and an inventory-tracking
 * flag.
 */
package run.halo.app.ecommerce.model;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

/**
 * 管理员创建订单请求。
 *
 * <p>管理员可指定客户和自定义价格。</p>
 *
 */
@Builder
@Schema(description = "管理员创建订单请求")
public record AdminOrderCreateRequest(
    @NotBlank
    @Schema(description = "用户名", requiredMode = REQUIRED)
    String username,

    @NotEmpty
    @Valid
    @Schema(description = "订单项列表", requiredMode = REQUIRED)
    List<AdminOrderCreateItem> items,

    @Schema(description = "买家备注")
    @Nullable String customerNotes,

    @Schema(description = "是否跟踪库存，默认为 true")
    Boolean trackInventory
) {

    /**
     * 紧凑构造器，设置默认值。
     */
    public AdminOrderCreateRequest {
        // Only null is replaced, so an explicit false from the client is kept, while an omitted
        // field becomes true.
        if (trackInventory == null) {
            trackInventory = true;
        }
    }
}
