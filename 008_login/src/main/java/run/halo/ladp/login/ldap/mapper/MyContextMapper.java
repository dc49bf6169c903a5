/*
 * Implements a User ContextMapper whose mapFromContext ignores its argument and returns null for
 * every context.
 */
package run.halo.ladp.login.ldap.mapper;

import javax.naming.NamingException;

import org.springframework.ldap.core.ContextMapper;

import run.halo.app.core.extension.User;

public class MyContextMapper implements ContextMapper<User> {
    @Override
    public User mapFromContext(Object ctx) throws NamingException {
        return null;
    }
}
