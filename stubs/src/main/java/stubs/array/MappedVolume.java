// Stand-in for a RAID array speaking NMP (a device is not rebuilt here): a volume as an array
// presents it to one host initiator, for the lab's SAN (WWN upper hex, naa.<wwn> on the host).
package stubs.array;

/**
 * @param serial the array's volume serial, e.g. "V0001"
 * @param name the volume's name
 * @param wwn 32 upper hex digits starting 6000402
 * @param capacity size in bytes
 * @param lun the LUN the volume has on the array's ports
 */
public record MappedVolume(String serial, String name, String wwn, long capacity, int lun) {
}
