// Web-client host stand-in (the vSphere Web Client is a host program, not rebuilt here): a vSphere object reference with its server guid.
package stubs.host;

import java.io.Serializable;
import java.util.Objects;

public final class VimObjectRef implements Serializable {
    private static final long serialVersionUID = 1L;

    final String type;
    final String value;
    final String serverGuid;

    VimObjectRef(String type, String value, String serverGuid) {
        this.type = type;
        this.value = value;
        this.serverGuid = serverGuid;
    }

    /** The uid the web client gives vSphere objects: urn:vmomi:<type>:<value>:<server guid>. */
    String uid() {
        return "urn:vmomi:" + type + ":" + value + ":" + serverGuid;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VimObjectRef)) {
            return false;
        }
        VimObjectRef other = (VimObjectRef) o;
        return type.equals(other.type) && value.equals(other.value) && Objects.equals(serverGuid, other.serverGuid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value, serverGuid);
    }

    @Override
    public String toString() {
        return uid();
    }
}
