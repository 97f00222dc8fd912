/*
 * Static helpers that fetch per-request state: a JSF expression lookup by name, the current user
 * from the Spring Security principal, and a session lookup of the user controller, each needing a
 * live FacesContext or security context on the calling thread.
 */
package cz.tortalin.zw.icant.util;

import cz.tortalin.zw.icant.auth.CanteenUserDetails;
import cz.tortalin.zw.icant.db.UserControllerImpl;

import java.util.Map;

import javax.faces.application.Application;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

import org.springframework.security.core.context.SecurityContextHolder;

import galrirex.user.User;

public class ScopeUtils {

    public static Object getScopedObject(String attributeId) {
        Application application = FacesContext.getCurrentInstance().getApplication();
        // Wraps the id as an expression, so "userController" becomes "#{userController}" and is
        // resolved like a page expression.
        ValueBinding valueBinding = application.createValueBinding("#{" + attributeId + "}");
        return valueBinding.getValue(FacesContext.getCurrentInstance());
    }
    public static User getUser() {
        // Needs an authentication whose principal is a CanteenUserDetails, or this throws.
        return ((CanteenUserDetails)SecurityContextHolder.getContext().getAuthentication().getPrincipal()).getUser();
    }
    @Deprecated
    public static UserControllerImpl getUserController() {
        ExternalContext e = FacesContext.getCurrentInstance().getExternalContext();
        Map<String, Object> sessionMap = e.getSessionMap();
        // Returns null when no "userController" attribute is in the session.
        return (UserControllerImpl)sessionMap.get("userController");
    }
}
