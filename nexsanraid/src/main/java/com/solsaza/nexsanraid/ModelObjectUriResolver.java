package com.solsaza.nexsanraid;

import com.vmware.vise.data.uri.ResourceTypeResolver;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * ModelObjectUriResolver provides an interface for identifying model object URIs.
 * Mo URIs are generated based on vSphere URN scheme:
 *   urn:<namespace>:<resourceType>:<id>
 *   
 * Namespace: "nxnrd" 
 */
public class ModelObjectUriResolver implements ResourceTypeResolver {
	
	private static final String SCHEME = "urn";
	private static final String NAMESPACE = "nxnrd";
	/**
	 * isValid compares only against this prefix, which has no trailing delimiter, so the namespace
	 * and resource type are not otherwise checked.
	 */
	private static final String UID_PREFIX = SCHEME + ":" + NAMESPACE;
	private static final String TYPE_DELIMITER = ":";
	private static final String FRAGMENT_SEPARATOR = "-";
	
	
	/**
	 * Return the resource type extracted from the moUri.
	 * @return
	 *    The resource-type string.
	 */
	public String getResourceType(URI moUri) {
		if (!isValid(moUri)) {
			throwExceptionForInvalidURI(moUri);
		}

		return parseUri(moUri, true);
	}


	/**
	 * Return the server guid (the id part before the first separator) from the moUri
	 * @param moUri The model object uri.
	 * @return The server-guid string.
	 */
	public String getServerGuid(URI moUri) {
		
		String id = getId(moUri);
		int fragmentSeparatorIndex = id.indexOf(FRAGMENT_SEPARATOR);
		// Rejects an id with no '-' and one that starts with '-'. Otherwise returns the text
		// before the first '-', so id "vol-SYS1-7" gives "vol".
		if (fragmentSeparatorIndex <= 0) {
			throwExceptionForInvalidURI(moUri);
		}
		
		return id.substring(0, fragmentSeparatorIndex);
	}
	

	/**
	 * Return the unique id (the part after the resource type) from the moUri
	 * @param moUri The model object uri.
	 * @return The id string.
	 */
	public String getId(URI moUri) {
		
		if (!isValid(moUri)) {
			throwExceptionForInvalidURI(moUri);
		}

		return parseUri(moUri, false);
	}

	
	/**
	 * Returns the complete uri (urn:nxnrd:...)
	 * @param moUri The model object uri.
	 */
	public String getUid(URI moUri) {
		
		if (!isValid(moUri)) {
			throwExceptionForInvalidURI(moUri);
		}

		return moUri.toString();
	}
	
	/**
	 * Create a valid URI for this resolver using the specified parameters.
	 * @param resourceType
	 *    The resource type.
	 * @param id
	 *    The model object unique identifier.
	 * @return
	 *    The created URI.
	 */
	public URI createUri(String resourceType, String id) {
		
		// Validate input parms.
		if ((resourceType == null) || (resourceType.length() < 1)) {
			// Empty strings are rejected as well as null.
			throw new IllegalArgumentException("type must be non-null.");
		}
		if ((id == null) || (id.length() < 1)) {
			throw new IllegalArgumentException("id must be non-null.");
		}
		
	    URI uri = null;

		try {
			String schemeSpecificPart = NAMESPACE + TYPE_DELIMITER + resourceType + TYPE_DELIMITER +
										 id;
			String fragment = null;
			// This constructor quotes characters not allowed in a URI, and getSchemeSpecificPart
			// decodes them again. A null fragment adds no '#'.
			uri = new URI(SCHEME, schemeSpecificPart, fragment);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}

		return uri;
	}


	/**
	 * Return a standard resourceId using the objectType, systemID, and optional objectID
	 * @return resourceId String
	 */
	public String createResourceId(String objectType, String systemID, String objectID) {
		// Builds objectType-systemID[-objectID], e.g. ("vol","SYS1","7") gives "vol-SYS1-7". A
		// null or empty objectID adds nothing, while a null objectType or systemID appears as the
		// text "null".
		String id = objectType + FRAGMENT_SEPARATOR + systemID;
		if ((objectID != null) && (objectID.length() > 0)) {
			id += FRAGMENT_SEPARATOR + objectID;
		}
		return id;
	}


	
	/**
	 * Returns true if the the URI is a valid identifier for all model object
	 * instances within this server. Returns false if not valid.
	 * @param moUri
	 *    The URI of a model object instance.
	 * @return
	 *    A boolean flag indicating the validity of the URI.
	 */
	public boolean isValid(URI moUri) {
		return (moUri != null && moUri.toString().startsWith(UID_PREFIX));
	}

	
	/**
	 * Parse the URI into its resource-type and object-identifier parts.
	 * @param moUri
	 *    The model object URI.
	 * @param parseType
	 *    FLAG: TRUE = resource-type, FALSE = object-identifier.
	 */
	public String parseUri(URI moUri, boolean parseType) {
		
		//
		// Extract scheme-specific-part - remove first component - namespace (nxnrd:)
		// URI structure: 
		//   moUri:            urn:nxnrd:<resourceType>:<id>
		//   scheme-specific:  nxnrd:<resourceType>:<id>
		//
		String ssPart = moUri.getSchemeSpecificPart();
		// With no ':' at all, typeIndex is -1 and substring(0) keeps the whole part, so the
		// missing-delimiter check below rejects it.
		int typeIndex = ssPart.indexOf(TYPE_DELIMITER);
		ssPart = ssPart.substring(typeIndex + 1);
		// The last ':' splits type from id, so any ':' before it stays in the type and an id
		// holding ':' would be split. For example "nxnrd:pool:vol-SYS1" leaves "pool:vol-SYS1",
		// giving type "pool" and id "vol-SYS1".
		int resourceIndex = ssPart.lastIndexOf(TYPE_DELIMITER);

		// Validate there are remaining parts - we don't validate namespace/resourcetype.
		if (resourceIndex == -1) {
			String message = "Invalid URI, missing type delimiter: " + toString(moUri);
			throw new IllegalArgumentException(message);
		}

		String result = null;
		if (parseType) {
			result = ssPart.substring(0, resourceIndex);
		} else {
			result = ssPart.substring(resourceIndex + 1);
		}

		return result;		
	}



	/**
	 * Extract System ID from the supplied URI (assumes URI format defined by this interface)
	 * @return SystemID as String,  may return null
	 */
	public String parseUriSystemID(URI moUri) 
	{
		String retval = null;
		try {
			retval = parseUri(moUri, false);
			// Returns the second '-' component, so "vol-SYS1-7" and "vol-SYS1" both give "SYS1".
			// An id without '-', or any parse failure, gives null.
			if ((retval != null) && (retval.indexOf(FRAGMENT_SEPARATOR) >= 0)) {
				// get first component following key (<label>-<systemid>-<item>)
				retval = retval.substring(retval.indexOf(FRAGMENT_SEPARATOR) + 1);
				if (retval.indexOf(FRAGMENT_SEPARATOR) >= 0) {
					retval = retval.substring(0, retval.indexOf(FRAGMENT_SEPARATOR));
				}
			} else {
				retval = null;
			}
		} catch (Exception e) {
			retval = null;
		}
		return retval;
	}



	/**
	 * Extract Item ID from the supplied URI (assumes URI format defined by this interface)
	 * @return Item ID, may return null
	 */
	public String parseUriItemID(URI moUri, String expectedType) {
		String retval = null;
		try {
			retval = parseUri(moUri, false);
			if ((retval != null) && (retval.indexOf(FRAGMENT_SEPARATOR) >= 0)) {
				if (expectedType != null) {
					// validate expected object type
					String objectType = retval.substring(0, retval.indexOf(FRAGMENT_SEPARATOR));
					// The comparison ignores case, and a mismatch makes the result null. An id
					// without '-' skips this check.
					if (!objectType.toUpperCase().equals(expectedType.toUpperCase())) {
						retval = null;
					}
				}
			}

			// Returns the last '-' component, so "vol-SYS1-7" gives "7" but a two-part "vol-SYS1"
			// gives "SYS1".
			if ((retval != null) && (retval.lastIndexOf(FRAGMENT_SEPARATOR) >= 0)) {
				// get last component	(<label>-<systemID>-<item>)
				retval = retval.substring(retval.lastIndexOf(FRAGMENT_SEPARATOR)+1);
			} else {
				retval = null;
			}
		} catch (Exception e) {
			retval = null;
		}
		return retval;
	}



	// Throw an IllegalArgumentException for the specified URI.
	private void throwExceptionForInvalidURI(URI uri) {
		throw new IllegalArgumentException("URI "+toString(uri)+" is invalid for this resolver.");
	}

	/**
	 * Null-safe so error messages can be built for a null URI.
	 */
	private String toString(URI uri) {
		return (uri == null ? null : uri.toString());
	}

    
}
