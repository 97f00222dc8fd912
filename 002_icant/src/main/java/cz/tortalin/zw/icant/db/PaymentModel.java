/*
 * Mutable holder of a single double amount with a getter and setter.
 */
package cz.tortalin.zw.icant.db;

/**
 * Částka, kterou strávník převádí z platebního systému do kreditu (bean "paymentModel").
 */
public class PaymentModel {

    private double amount;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }
}
