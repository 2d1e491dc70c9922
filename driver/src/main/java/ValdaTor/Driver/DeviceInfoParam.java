package ValdaTor.Driver;

/** What a sensor reports through ISensor.getDeviceInfo. */
public class DeviceInfoParam {
}
