// Stand-in for the vSphere Web Client host API (com.vmware.vise), written from the plug-in's calls; only the members the program uses.
package com.vmware.vise.data.query;

/**
 * One query of the host's data service, as the host hands it to a data adapter: some properties
 * of one object, of every object of a type, or of those whose value of one property contains a
 * text.
 */
public final class DataQuery {

    /** The resource type asked about, e.g. "Datastore" or a plug-in's "namespace:Type". */
    public final String type;

    /** The one object asked about (the reference the host resolved from its id), or null for all of the type. */
    public final Object object;

    public final String[] properties;

    /** When not null: only objects whose value of this property contains filterText, ignoring case. */
    public final String filterProperty;

    public final String filterText;

    public DataQuery(String type, Object object, String[] properties, String filterProperty, String filterText) {
        this.type = type;
        this.object = object;
        this.properties = properties;
        this.filterProperty = filterProperty;
        this.filterText = filterText;
    }
}
