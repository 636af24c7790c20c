/*
 * Module that EddystoneScanner matches by namespace and instance, then updates.
 */
package app.feature;

public interface EddystoneListener {
    boolean isEnabled();
    void setDistance(double distance);

    String getNamespace();
    String getInstance();
}
