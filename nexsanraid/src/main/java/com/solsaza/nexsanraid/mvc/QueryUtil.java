package com.solsaza.nexsanraid.mvc;

import com.vmware.vise.data.query.ObjectReferenceService;

/**
 * Holds the host's object reference service for the plug-in's queries. ActionsController sets it
 * when Spring builds the controller.
 */
public class QueryUtil {
   private static ObjectReferenceService _objectReferenceService;

   public static void setObjectReferenceService(ObjectReferenceService objectReferenceService) {
      _objectReferenceService = objectReferenceService;
   }
}
