/*
 * Carries a discount's configuration, constraints, validity window, status and related ID lists as
 * a Lombok bean built through its builder, which leaves any field not set at null.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.Builder;
import lombok.Data;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.entity.CalculationType;
import run.halo.app.ecommerce.entity.DiscountApplication;
import run.halo.app.ecommerce.entity.DiscountScope;

/**
 * Response DTO for discount configuration data.
 */
@Data
@Builder
public class DiscountResponse {

  // Basic information
  private Long id;
  
  /**
   * Only fields marked Nullable are declared as possibly absent; nothing in this class enforces
   * non-null on the rest.
   */
  @Nullable
  private String code;
  
  private String name;
  
  @Nullable
  private String description;

  // Configuration
  private DiscountApplication application;
  
  private CalculationType calculationType;
  
  private BigDecimal discountValue;
  
  @Nullable
  private BigDecimal maxDiscountAmount;
  
  private DiscountScope scope;

  // Constraints
  private Boolean excludeSaleItems;
  
  @Nullable
  private BigDecimal minOrderAmount;
  
  @Nullable
  private Integer totalUsageLimit;
  
  @Nullable
  private Integer usageLimitPerCustomer;

  // Validity period
  @Nullable
  private Instant startsAt;
  
  @Nullable
  private Instant endsAt;

  // Status
  private Boolean isEnabled;
  
  /**
   * Being an Integer wrapper rather than int, a builder that never sets it yields null, not zero.
   */
  private Integer usageCount;

  // Timestamps
  private Instant createdAt;
  
  private Instant updatedAt;

  // Associated entities (optional)
  @Nullable
  private List<Long> productIds;
  
  /**
   * The generated equals compares these lists element by element, in order, through List.equals.
   */
  @Nullable
  private List<Long> categoryIds;
  
  @Nullable
  private List<Long> excludedProductIds;
  
  @Nullable
  private List<Long> excludedCategoryIds;

  // Computed fields
  @Nullable
  private BigDecimal calculatedDiscountAmount;

}
