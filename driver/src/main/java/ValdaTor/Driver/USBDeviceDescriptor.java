/*
 * Plain holder for the standard device descriptor, one public field per entry. Single-byte entries
 * are byte, and two-byte entries such as idVendor and bcdUSB are short.
 */
package ValdaTor.Driver;

/** The standard 18-byte USB device descriptor, as ISensor.getDeviceDescriptor fills it. */
public class USBDeviceDescriptor {
    public byte bLength;
    public byte bDescriptorType;
    public short bcdUSB;
    public byte bDeviceClass;
    public byte bDeviceSubClass;
    public byte bDeviceProtocol;
    public byte bMaxPacketSize0;
    public short idVendor;
    public short idProduct;
    public short bcdDevice;
    public byte iManufacturer;
    public byte iProduct;
    public byte iSerialNumber;
    public byte bNumConfigurations;
}
