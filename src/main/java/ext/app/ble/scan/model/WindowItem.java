/*
 * Mutable holder for one scanned device's name and address. Both are null until the setters run,
 * and the adapter shows whatever they hold.
 */
package ext.app.ble.scan.model;

/**
 * A robot found by the scan: its advertised name and its MAC address.
 */
public class WindowItem {
    private String name;
    private String address;

    public WindowItem() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
