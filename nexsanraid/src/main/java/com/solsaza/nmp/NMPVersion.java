package com.solsaza.nmp;

import java.io.Serializable;

/**
 * Version of the NMP protocol that a system announces in its banner (e.g. "NMP V2.4.0").
 * Versions order numerically by major, minor, then revision.
 */
public class NMPVersion implements Comparable<NMPVersion>, Serializable {
    public final int Major;
    public final int Minor;
    public final int Revision;

    public NMPVersion(int major, int minor, int revision) {
        Major = major;
        Minor = minor;
        Revision = revision;
    }

    @Override
    public int compareTo(NMPVersion other) {
        if (Major != other.Major) {
            return Integer.compare(Major, other.Major);
        }
        if (Minor != other.Minor) {
            return Integer.compare(Minor, other.Minor);
        }
        return Integer.compare(Revision, other.Revision);
    }

    @Override
    public String toString() {
        return Major + "." + Minor + "." + Revision;
    }
}
