/*
 * Builds a Spring LDAP context source from an LdapSource spec. The URI and user DN become the URL
 * and base, referrals are followed, and connect and read timeouts are ten seconds. It binds with
 * the configured DN and credential for a simple bind, or anonymously and read-only otherwise.
 */
package run.halo.ladp.login.ldap.context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.ldap.core.support.LdapContextSource;

import run.halo.ladp.login.constant.LdapBindType;
import run.halo.ladp.login.extension.LdapSource;

public class MyLdapContextSource extends LdapContextSource {
    public MyLdapContextSource (LdapSource ldapSource) {
        final Map<String, Object> envProperties = new HashMap<>();
        envProperties.put("com.sun.jndi.ldap.connect.timeout", "10000");
        envProperties.put("com.sun.jndi.ldap.read.timeout", "10000");
        setReferral("follow");
        setUrl(ldapSource.getSpec().getUri());
        setBaseEnvironmentProperties(envProperties);
        setBase(ldapSource.getSpec().getUserDn());
        // 只支持匿名和简单认证
        if (ldapSource.getSpec().getBindType().equals(LdapBindType.simple)) {
            setUserDn(ldapSource.getSpec().getBindDn());
            setPassword(ldapSource.getSpec().getBindCredential());
        } else {
            setAnonymousReadOnly(true);
        }
        // Called last, so the context source is fully initialised when the constructor returns.
        super.afterPropertiesSet();
    }
}
