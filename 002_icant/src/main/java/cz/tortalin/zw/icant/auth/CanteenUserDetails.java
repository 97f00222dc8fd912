package cz.tortalin.zw.icant.auth;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * UserDetails rozšířený o další informace
 */
public class CanteenUserDetails extends User {
    /**
     * Set only through setUser, because both constructors leave it null. Spring's User compares
     * and hashes by username alone, so this field never affects equality.
     */
    private galrirex.user.User user;

    /**
     * Konstruktor - předá vše Spring User.
     * @param username
     * @param password
     * @param authorities 
     */
    public CanteenUserDetails(String username, String password, Collection<? extends GrantedAuthority> authorities) {
        super(username, password, authorities);
    }

    /**
     * Konstruktor - předá vše Spring User.
     * @param username
     * @param password
     * @param enabled
     * @param accountNonExpired
     * @param credentialsNonExpired
     * @param accountNonLocked
     * @param authorities
     */
    public CanteenUserDetails(String username, String password, boolean enabled, boolean accountNonExpired, boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
        // Spring's User throws IllegalArgumentException for a null or empty username or a null
        // password. Callers rely on their catch blocks for that case.
        super(username, password, enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
    }

    /**
     * Getter pro galrirex.user.User
     * @return user
     */
    public galrirex.user.User getUser() {
        return user;
    }

    /**
     * Setter pro galrirex.user.User
     * @param user
     */
    public void setUser(galrirex.user.User user) {
        this.user = user;
    }
}
