/*
 * Contract of the JSF-facing payment controller: four action methods take an ActionEvent and
 * return nothing, while getter and setter pairs expose the payment service, payment model and user
 * controller it depends on.
 */
package cz.tortalin.zw.icant.db;

import cz.tortalin.zw.icant.functions.IpsService;

import javax.faces.event.ActionEvent;

public interface IpsController {
    IpsService getIpsService();

    PaymentModel getPaymentModel();
    
    
    void getAccountInfoAction(ActionEvent event);

    void saveInkasoAction(ActionEvent event);

    void clearAccountAction(ActionEvent event);

    void transferMoneyAction(ActionEvent event);

    void setIpsService(IpsService ipsService);

    void setPaymentModel(PaymentModel paymentModel);

    UserController getUserController();

    void setUserController(UserController userController);
}
