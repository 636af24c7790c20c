package app.billing;

/**
 * It is passed as the consume listener in ConsumePurchaseTask.
 */
public final class ConsumeResponseListener implements i2.b_2 {}
