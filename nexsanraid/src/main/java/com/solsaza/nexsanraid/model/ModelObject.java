package com.solsaza.nexsanraid.model;

import com.solsaza.nexsanraid.ModelObjectUriResolver;

import java.net.URI;

/**
 * ModelObject is the base abstract class for all Resource Objects.
 *
 */
abstract public class ModelObject {
	/** Marker used by the getProperty method to indicate an unsupported property */
	public static final Object UNSUPPORTED_PROPERTY = new Object();

	/** The id of the object */
	private String _resId;

	/** The uri of the object */
	private URI _uri;

	/** The type of the object */
	private String _type;
	
	public static final String NAMESPACE = "nexsanraid:";

	/**
	 * Get the id of the object
	 * @return the object's id
	 */
	public String getId() {
		return _resId;
	}

	/**
	 * Set the id of the object. Only subclasses can do this.
	 * @param value
	 */
	protected void setId(String value) {
		_resId = value;
	}

	/**
	 * Get the resource object type. This is derived from the class name.
	 * @return the type of the object
	 */
	public String getType() {
		// The type is built once per instance from the runtime class name, so each subclass gets
		// its own value, e.g. "nexsanraid:SolsazaSystem".
		if (_type == null) {
			_type = NAMESPACE+getClass().getSimpleName(); 
		}
		return _type;
	}

	/**
	 * Get the uri of the object
	 * @param resolver {@link ModelObjectUriResolver}
	 * @return the uri of the object
	 */
	public URI getUri(ModelObjectUriResolver resolver) {
		// The URI is cached on first call, so later resolvers are ignored; the id must already be
		// set by then.
		if (_uri == null) {
			_uri = resolver.createUri(getType(), _resId);
		}
		return _uri;
	}

	/**
	 * Get a property of the object
	 * @param property name of the property required
	 * @return the value of the requested property or {@link #UNSUPPORTED_PROPERTY} if not supported.
	 */
	abstract public Object getProperty(String property);
}
