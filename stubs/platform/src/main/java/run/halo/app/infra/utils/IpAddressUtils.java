package run.halo.app.infra.utils;

import java.net.InetSocketAddress;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

/**
 * Platform stand-in: the client's address, from the proxy headers where they are set.
 */
public final class IpAddressUtils {

    private IpAddressUtils() {
    }

    public static String getIpAddress(ServerRequest request) {
        var headers = request.headers();
        String forwarded = headers.firstHeader("X-Forwarded-For");
        if (StringUtils.hasText(forwarded)) {
            return forwarded.split(",")[0].trim();
        }
        String realIp = headers.firstHeader("X-Real-IP");
        if (StringUtils.hasText(realIp)) {
            return realIp;
        }
        return request.remoteAddress().map(InetSocketAddress::getAddress)
            .map(address -> address.getHostAddress()).orElse("unknown");
    }
}
