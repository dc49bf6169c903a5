package run.halo.app.security.authentication.mp;

import java.util.Collection;

import lombok.Getter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

/**
 * Platform stand-in: a user signed in from a mini program, with the token the platform issued
 * for the session (its claims carry the mini-program user's {@code openid}).
 */
@Getter
public class MiniProgramAuthentication extends JwtAuthenticationToken {

    private final MiniProgramProvider provider;

    public MiniProgramAuthentication(Jwt jwt, Collection<? extends GrantedAuthority> authorities,
        String name, MiniProgramProvider provider) {
        super(jwt, authorities, name);
        this.provider = provider;
    }
}
