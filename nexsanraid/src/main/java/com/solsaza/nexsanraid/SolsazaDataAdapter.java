package com.solsaza.nexsanraid;

import com.solsaza.nexsanraid.model.ModelObject;
import com.vmware.vise.data.query.DataAdapter;
import com.vmware.vise.data.query.DataQuery;
import com.vmware.vise.vim.data.VimObjectReferenceService;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Answers the web client's data queries: the properties of the plug-in's systems and volumes, and
 * the counts it adds to vSphere datastores (NxnVolumeCount) and hosts (NxnSystemCount).
 */
public class SolsazaDataAdapter implements DataAdapter {
   private static final Log _logger = LogFactory.getLog(SolsazaDataAdapter.class);

   private final ObjectStore _objectStore;
   private final ModelObjectUriResolver _uriResolver;
   private final VimObjectReferenceService _vimObjectRefService;

   public SolsazaDataAdapter(ObjectStore objectStore, ModelObjectUriResolver uriResolver, VimObjectReferenceService vimObjectRefService) {
      _objectStore = objectStore;
      _uriResolver = uriResolver;
      _vimObjectRefService = vimObjectRefService;
   }

   /**
    * The first query restores the stored systems; every query refreshes all data when the idle
    * timer has run out, and restarts it.
    */
   @Override
   public Map<Object, Map<String, Object>> getData(DataQuery query) {
      _objectStore.initialize();
      _objectStore.idleRefresh();

      Map<Object, Map<String, Object>> result = new LinkedHashMap<Object, Map<String, Object>>();
      List<ModelObject> objects = new ArrayList<ModelObject>();
      if (query.object instanceof URI) {
         ModelObject modelObject = _objectStore.getModelObject((URI) query.object);
         if (modelObject != null)
            objects.add(modelObject);
      }
      else if (query.object != null) {
         // a vSphere object: only the counts of this plug-in's objects related to it
         String uid = _vimObjectRefService.getUid(query.object);
         Map<String, Object> values = new LinkedHashMap<String, Object>();
         for (String property : query.properties) {
            Object value = _objectStore.getNonModelProperty(uid, property);
            if (value != ModelObject.UNSUPPORTED_PROPERTY)
               values.put(property, value);
         }
         result.put(query.object, values);
      }
      else if (query.filterProperty != null && query.filterText != null) {
         // getObjectsByPropertyValue expects the text in lower case
         for (Object found : _objectStore.getObjectsByPropertyValue(query.type, query.filterProperty, query.filterText.toLowerCase()))
            objects.add((ModelObject) found);
      }
      else {
         objects.addAll(_objectStore.getAllSystems().values());
         objects.addAll(_objectStore.getAllVolumes().values());
      }

      for (ModelObject modelObject : objects) {
         if (!modelObject.getType().equals(query.type))
            continue;
         Map<String, Object> values = new LinkedHashMap<String, Object>();
         for (String property : query.properties) {
            Object value = modelObject.getProperty(property);
            if (value != ModelObject.UNSUPPORTED_PROPERTY)
               values.put(property, toReference(value));
         }
         result.put(modelObject.getUri(_uriResolver), values);
      }
      _logger.trace("getData " + query.type + ": " + result.size() + " objects");
      return result;
   }

   /**
    * Related model objects (a volume's system, a system's volumes) are given by their URIs, as the
    * web client refers to objects.
    */
   private Object toReference(Object value) {
      if (value instanceof ModelObject)
         return ((ModelObject) value).getUri(_uriResolver);
      if (value instanceof List) {
         List<Object> references = new ArrayList<Object>();
         for (Object element : (List<?>) value)
            references.add(toReference(element));
         return references;
      }
      return value;
   }
}
