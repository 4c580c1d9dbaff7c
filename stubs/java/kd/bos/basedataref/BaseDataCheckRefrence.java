/*
 * Part of the platform stand-in: finds which basedata rows other data refers to. It looks through
 * every stored row, its entries and its multi-select fields for a basedata field of that entity
 * holding one of the ids; a row's reference to itself does not count, nor does a draft (status
 * "A") unless drafts are to count.
 */
package kd.bos.basedataref;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.stub.Store;

public class BaseDataCheckRefrence {

    private boolean draftValidReference;

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** The referenced ones of the ids. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] pks) {
        Map<Long, Object> pkById = new HashMap<>();
        for (Object pk : pks) {
            pkById.put(DynamicObject.toLong(pk), pk);
        }
        Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
        for (String entity : Store.entities()) {
            for (DynamicObject row : Store.rows(entity)) {
                if (draftValidReference || !"A".equals(row.getString("status"))) {
                    long self = entity.equals(type.getName()) ? row.getLong("id") : 0L;
                    collect(row, type.getName(), self, pkById, result);
                }
            }
        }
        return result;
    }

    private static void collect(DynamicObject row, String refEntity, long self, Map<Long, Object> pkById,
                                Map<Object, BaseDataCheckRefrenceResult> result) {
        for (DynamicProperty property : row.getDynamicObjectType().getProperties()) {
            Object value = row.getValues().get(property.getName());
            if ("basedata".equals(property.getKind()) && refEntity.equals(property.getRefEntity())) {
                long id = DynamicObject.toLong(value);
                if (id != 0 && id != self && pkById.containsKey(id)) {
                    result.put(pkById.get(id), new BaseDataCheckRefrenceResult());
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    collect(item, refEntity, self, pkById, result);
                }
            }
        }
    }
}
