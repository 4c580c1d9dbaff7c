/*
 * Save operation for dimensions that keeps each dimension tied to a flex property. Before the
 * transaction, each single (non-combined) dimension gets a bos_flex_property record, created or
 * updated through a nested save, under the haos_staffflex flex; if that fails, the whole operation
 * is cancelled. When the transaction begins, each dimension's flexpropentryentity entry is rebuilt
 * from scratch. A combined dimension gets one row per member dimension's flex property, and a
 * single dimension gets one row holding its own property. That property was stored on it by the
 * earlier step.
 */
package kd.hr.haos.opplugin.web.staff;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.haos.common.constants.staff.DimensionConstants;
import kd.hr.haos.opplugin.web.staff.validate.StaffDimSaveValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @description 维度保存服务
 **/
public final class StaffDimSaveOp extends HRDataBaseOp implements DimensionConstants {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new StaffDimSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs beforeOperationEventArgs) {
		// Each data entity is handled, so the flex property is saved for every dimension of the
		// operation.
		for (DynamicObject dyn : beforeOperationEventArgs.getDataEntities()) {
			boolean iscombo = dyn.getBoolean("iscombdim");
			// Combined dimensions have no flex property of their own, so there is nothing to save.
			// Their entry rows come from their members in beginOperationTransaction.
			if (iscombo) {
				continue;
			}
			boolean result = saveFlexProp(dyn);
			if (!result) {
				// Cancelling here stops the dimension from being saved without a flex property
				// behind it.
				beforeOperationEventArgs.setCancel(true);
				beforeOperationEventArgs.setCancelMessage(ResManager.loadKDString("保存弹性域属性失败", "StaffDimSaveOp_0", "hrmp-haos-opplugin", new Object[0]));
				return;
			}
		}
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs beginOperationTransactionArgs) {
		for (DynamicObject dyn : beginOperationTransactionArgs.getDataEntities()) {
			boolean iscombo = dyn.getBoolean("iscombdim");
			DynamicObjectCollection flexCol = dyn.getDynamicObjectCollection("flexpropentryentity");
			// The entry is cleared first, so repeated saves replace the rows instead of appending
			// duplicates.
			flexCol.clear();
			DynamicObjectType entryType = flexCol.getDynamicObjectType();
			// For a combined dimension, each selected member in combdim adds one row carrying that
			// member's flexprop. With three members there are three rows.
			if (iscombo) {
				DynamicObjectCollection mulbasedata = dyn.getDynamicObjectCollection("combdim");
				for (DynamicObject bd : mulbasedata) {
					DynamicObject row = new DynamicObject(entryType);
					DynamicObject dim = bd.getDynamicObject("fbasedataid");
					row.set("entryflexprop", dim.getDynamicObject("flexprop"));
					flexCol.add(row);
				}
			} else {
				// A single dimension reads the flexprop that saveFlexProp set on it during
				// beforeExecuteOperationTransaction.
				DynamicObject row = new DynamicObject(entryType);
				row.set("entryflexprop", dyn.getDynamicObject("flexprop"));
				flexCol.add(row);
			}
		}
	}

	/**
	 * Returns false when the haos_staffflex flex record is missing or the nested save of the
	 * property fails. Returns true after storing the saved property on the dimension's flexprop
	 * field.
	 */
	private boolean saveFlexProp(DynamicObject dyn) {
		DynamicObject ent = dyn.getDynamicObject("basedata");
		HRBaseServiceHelper flexHelper = new HRBaseServiceHelper("bos_flex");
		DynamicObject flex = flexHelper.loadDynamicObject(new QFilter("formid", "=", "haos_staffflex"));
		if (flex == null) {
			return false;
		}
		HRBaseServiceHelper propHelper = new HRBaseServiceHelper("bos_flex_property");
		QFilter propQfilter;
		long oldPropId = dyn.getLong("flexprop.id");
		// A dimension that already points to a property reloads it by id. Otherwise it looks for a
		// property whose value source is the dimension's basedata and whose flex is the
		// haos_staffflex record, so a property left from an earlier save is reused.
		if (oldPropId != 0) {
			propQfilter = new QFilter("id", "=", oldPropId);
		} else {
			propQfilter = new QFilter("valuesource", "=", ent.getString("id"));
			propQfilter.and(new QFilter("flexid", "=", flex.getLong("id")));
		}
		DynamicObject newProp = propHelper.loadDynamicObject(propQfilter);
		// If no property is found, an empty one is generated, and the save below creates it.
		if (newProp == null) {
			newProp = propHelper.generateEmptyDynamicObject();
		}
		// Property number is the dimension number with an "HR-" prefix. For example, "D001"
		// becomes "HR-D001".
		newProp.set("number", "HR-" + dyn.getString("number"));
		ILocaleString nameLocaleString = LocaleString.fromMap(dyn.getLocaleString("name"));
		// Each locale's name of this copy is cut to its first 30 characters, so the dimension keeps
		// its full name. A 35-character name keeps characters 0 to 29, while names of 30 or fewer
		// and empty names stay as they are.
		nameLocaleString.forEach((code, nameVal) -> {
			if (HRStringUtils.isNotEmpty(nameVal) && nameVal.length() > 30) {
				nameVal = nameVal.substring(0, 30);
				nameLocaleString.put(code, nameVal);
			}
		});
		newProp.set("name", nameLocaleString);
		newProp.set("valuesource", ent);
		newProp.set("valuetype", 1);
		newProp.set("flexid", flex);
		newProp.set("disprops", "{\"type\":\"1\",\"disp\":{\"dispprop\":\"2\"}}");
		newProp.set("enable", "1");
		newProp.set("status", "C");
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption option = OperateOption.create();
		option.setVariableValue("ishasright", "true");
		// The property is saved through a separate local "save" operation with the ishasright
		// variable set. Only a successful result links it back to the dimension.
		OperationResult result = opImpl.localInvokeOperation("save", new DynamicObject[] { newProp }, option);
		if (result.isSuccess()) {
			dyn.set("flexprop", newProp);
			return true;
		} else {
			return false;
		}
	}
}
