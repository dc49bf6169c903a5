package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.CheckoutContext;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.UserAddressService;

@Service
@RequiredArgsConstructor
class UserAddressServiceImpl implements UserAddressService {

    private final UserAddressRepository userAddressRepository;

    @Override
    public Mono<Order.OrderShippingAddress> resolveShippingAddress(Long customerId,
        CheckoutContext context) {
        var typed = context.getUserAddress();
        if (typed != null) {
            var address = UserAddress.builder()
                .customerId(customerId)
                .firstName(typed.firstName())
                .lastName(typed.lastName())
                .contactPhone(typed.contactPhone())
                .province(typed.province())
                .city(typed.city())
                .district(typed.district())
                .streetAddress(typed.streetAddress())
                .build();
            var saved = Boolean.TRUE.equals(context.getSaveAsNewAddress())
                ? userAddressRepository.save(address) : Mono.just(address);
            return saved.map(UserAddressServiceImpl::toShippingAddress);
        }
        if (context.getSelectedAddressId() == null) {
            return Mono.empty();
        }
        return userAddressRepository.findByIdAndCustomerId(context.getSelectedAddressId(),
                customerId)
            .map(UserAddressServiceImpl::toShippingAddress);
    }

    private static Order.OrderShippingAddress toShippingAddress(UserAddress address) {
        return Order.OrderShippingAddress.builder()
            .firstName(address.getFirstName())
            .lastName(address.getLastName())
            .contactPhone(address.getContactPhone())
            .province(address.getProvince())
            .city(address.getCity())
            .district(address.getDistrict())
            .streetAddress(address.getStreetAddress())
            .build();
    }
}
