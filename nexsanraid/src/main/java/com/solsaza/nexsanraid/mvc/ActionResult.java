package com.solsaza.nexsanraid.mvc;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Reply of one action, returned to the client as a JSON map. A success records what happened to
 * the target object (added, changed or deleted) and each record is kept, so an added object that
 * is then reported changed keeps both. A failure records the error message instead.
 */
public class ActionResult {
   private final Map<String, Object> _jsonMap = new HashMap<String, Object>();

   public ActionResult(String actionUid, String resourceBundle) {
      _jsonMap.put("actionUid", actionUid);
      _jsonMap.put("resourceBundle", resourceBundle);
      _jsonMap.put("success", false);
   }

   public void setObjectAddedResult(URI objectUri, String objectType, String errorMessage) {
      if (objectUri == null) {
         setErrorMessage(errorMessage);
         return;
      }
      Map<String, String> added = new HashMap<String, String>();
      added.put("uri", objectUri.toString());
      added.put("type", objectType);
      _jsonMap.put("objectAdded", added);
      _jsonMap.put("success", true);
   }

   public void setObjectChangedResult(boolean changed, String errorMessage) {
      setObjectResult("objectChanged", changed, errorMessage);
   }

   public void setObjectDeletedResult(boolean deleted, String errorMessage) {
      setObjectResult("objectDeleted", deleted, errorMessage);
   }

   public void setResult(boolean success, Object result) {
      _jsonMap.put("success", success);
      _jsonMap.put("result", result);
   }

   public void setErrorMessage(String errorMessage) {
      _jsonMap.put("success", false);
      _jsonMap.put("errorMessage", errorMessage);
   }

   /**
    * The message is already in the user's language, so the client shows it as it is.
    */
   public void setErrorLocalizedMessage(String errorMessage) {
      setErrorMessage(errorMessage);
      _jsonMap.put("errorLocalized", true);
   }

   public Map<String, Object> getJsonMap() {
      return _jsonMap;
   }

   private void setObjectResult(String key, boolean success, String errorMessage) {
      if (success) {
         _jsonMap.put(key, true);
         _jsonMap.put("success", true);
      } else {
         setErrorMessage(errorMessage);
      }
   }
}
