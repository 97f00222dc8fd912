package cz.tortalin.zw.icant.functions;

import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.db.UserControllerImpl;
import cz.tortalin.zw.icant.util.ScopeUtils;

import org.springframework.security.core.context.SecurityContextHolder;

import galrirex.user.User;

/** Functions for security actions
 *
 */
public class SecurityFunction {

    /**
     * Needs an authenticated principal of type CanteenUserDetails. With no authentication this
     * throws NullPointerException, and with another principal type it throws ClassCastException.
     */
    public User getUser() {
        return ((CanteenUserDetails) SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
    }

    /**
     * Get user controller from the scoped objects.
     * @return UserController {@link cz.tortalin.zw.icant.db.UserControllerImpl}
     */
    @Deprecated
    public UserControllerImpl getUserController() {
        return (UserControllerImpl) ScopeUtils.getScopedObject("userController");
    }
}
