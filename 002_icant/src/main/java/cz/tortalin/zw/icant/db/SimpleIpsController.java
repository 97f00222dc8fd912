/*
 * Backs the payment pages: each action calls IpsService, then reports the outcome as a global
 * FacesMessage (null client id) in the current FacesContext. Clearing the account and transferring
 * money refresh the user's credit balance through UserController only after the service reports
 * success; a failure adds an error message and leaves the balance untouched. The account-state and
 * direct-debit actions catch any exception, log it and show an error. The other two actions let
 * exceptions from the service propagate.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.AccountState;
import cz.tortalin.zw.icant.functions.IpsService;

import java.math.BigDecimal;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

import galrirex.user.User;

public class SimpleIpsController implements IpsController {

    @Autowired
    private IpsService ipsService;
    @Autowired
    private PaymentModel paymentModel;
    @Autowired
    private UserController userController;
    /** Logger. */
    private static final Log LOGGER = LogFactory.getLog(SimpleIpsController.class);

    @Override
    public void clearAccountAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();

        // getUserController() returns this same field. The current user's balance is read as a
        // double and turned into a BigDecimal from its decimal string, so 125.5 stays 125.5 rather
        // than a long binary expansion. That whole amount is what clearAccount receives.
        BigDecimal kredit = BigDecimal.valueOf(getUserController().getZustatekKreditu(userController.getUser().getId()));
        if (!ipsService.clearAccount(kredit)) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se vrátit peníze do platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            // The amount is joined straight to "Kč", e.g. "Bylo vráceno 125.5Kč ...".
            FacesMessage facesMessage = new FacesMessage("Bylo vráceno " + kredit + "Kč do platebního systému. ");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);

            // The balance is reloaded only when the service reported success.
            userController.actualizeZustatekKreditu();
        }
    }

    @Override
    public void transferMoneyAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();

        // The amount comes from the injected PaymentModel. getAmount() is called again for the
        // message, so both calls read the field's value at that moment.
        if (!ipsService.transferMoney(paymentModel.getAmount())) {
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se převést peníze z platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        } else {
            FacesMessage facesMessage = new FacesMessage("Bylo převedeno " + paymentModel.getAmount() + "Kč z platebního systému. ");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);

            userController.actualizeZustatekKreditu();
        }
    }

    @Override
    public void getAccountInfoAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        
        try {
            // Any exception, including a null accountState, lands in the catch and is both logged
            // and shown.
            AccountState accountState = ipsService.getAccountState();
            FacesMessage facesMessage = new FacesMessage("Stav účtu - aktuální zůstatek: " + accountState.getZustatekAktualni() + "Kč, disponibilní zůstatek: " + accountState.getZustatekDisponibilni() + "Kč");
            facesMessage.setSeverity(FacesMessage.SEVERITY_INFO);
            facesContext.addMessage(null, facesMessage);
        } catch (Exception e) {
            LOGGER.error("Nepodařilo se zíslat informaci o stavu účtu z platebního systému", e);
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se zíslat informaci o stavu účtu z platebního systému");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        }
    }

    @Override
    public void saveInkasoAction(ActionEvent event) {
        FacesContext facesContext = FacesContext.getCurrentInstance();
        try {
            User user = userController.getUser();
            // Limits are checked only when inkaso is enabled. Each failing check adds its own
            // message, so several can appear together, and then nothing is saved. A null limit
            // throws, and the catch reports it as a failed save.
            boolean valid = true;
            // Example: min 500, max 200 fails only the first check. Min -10, max -5 passes it (-5
            // is not below -10) but fails both sign checks, giving two messages. A limit of
            // exactly 0 passes all checks.
            if (user.isInkaso()) {
                if (user.getInkasoMax().doubleValue() < user.getInkasoMin().doubleValue()) {
                    FacesMessage facesMessage = new FacesMessage("Maximální částka nesmí být menší, než minimální.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                    valid = false;
                }
                if (user.getInkasoMin().doubleValue() < 0) {
                    FacesMessage facesMessage = new FacesMessage("Minimální částka musí být větší než 0.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                    valid = false;
                }
                if (user.getInkasoMax().doubleValue() < 0) {
                    FacesMessage facesMessage = new FacesMessage("Maximální částka musí být větší než 0.");
                    facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
                    facesContext.addMessage(null, facesMessage);
                    valid = false;
                }
            }

            // saveInkaso() takes no arguments, so these checks are the only gate applied here
            // before it is called. With inkaso off, it is always called.
            if (valid) {
                ipsService.saveInkaso();
            }
        } catch (Exception e) {
            LOGGER.error("Nepodařilo se uložit nastavení inkasa", e);
            FacesMessage facesMessage = new FacesMessage("Nepodařilo se uložit nastavení inkasa");
            facesMessage.setSeverity(FacesMessage.SEVERITY_ERROR);
            facesContext.addMessage(null, facesMessage);
        }
    }

    @Override
    public IpsService getIpsService() {
        return ipsService;
    }

    @Override
    public void setIpsService(IpsService ipsService) {
        this.ipsService = ipsService;
    }

    @Override
    public PaymentModel getPaymentModel() {
        return paymentModel;
    }

    @Override
    public void setPaymentModel(PaymentModel paymentModel) {
        this.paymentModel = paymentModel;
    }

    @Override
    public UserController getUserController() {
        return userController;
    }

    @Override
    public void setUserController(UserController userController) {
        this.userController = userController;
    }
}
