// Stand-in for the SAN between the RAID arrays and the ESXi hosts (a fabric is not rebuilt here): what the lab's vCenter asks of the arrays.
package stubs.lab;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

/**
 * The volumes the arrays present to a host. The lab's vCenter asks on every HBA rescan and shows
 * each volume as SCSI disk naa.&lt;wwn&gt; on that host.
 */
public interface San {

    /**
     * The volumes mapped to any of the given initiators: an FC port WWN as 16 upper-case hex
     * digits (e.g. 2100001B32A1B2C1) or an iSCSI name in lower case. Each volume once.
     */
    List<Lun> presented(Collection<String> initiatorIds);

    /** One volume as a host sees it. */
    final class Lun implements Serializable {
        private static final long serialVersionUID = 1L;

        /** The volume's WWN in hex, e.g. 6000402001AFF02A1B2C3D4000000000. */
        public final String wwn;
        public final long capacityBytes;
        /** The volume's name on its array. */
        public final String volumeName;

        public Lun(String wwn, long capacityBytes, String volumeName) {
            this.wwn = wwn;
            this.capacityBytes = capacityBytes;
            this.volumeName = volumeName;
        }
    }
}
