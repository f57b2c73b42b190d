package com.solsaza.nexsanraid.mvc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Object ids reach the controller URL-encoded, as the client puts them in a request parameter.
 */
public class ObjectIdUtil {
   public static String decodeParameter(String encodedId) throws UnsupportedEncodingException {
      return URLDecoder.decode(encodedId, "UTF-8");
   }
}
