/*
 * Validates each imported row of administrative organizations against one organization structure
 * project, adding fatal errors to the row for required fields, existence, virtual-organization
 * rules, permission scopes, clashes with pending adjustment bills and cycles in the parent chain.
 * validate makes two passes over the rows: the first collects ids and numbers, and the second
 * applies the checks. Between the passes it runs batch queries once: stored org details, structure
 * membership, enable flags from bos_org, pending bills and permission scopes. Only the cycle check
 * queries per row. The permission helpers return Optional.empty() to mean every organization is
 * allowed.
 */
package kd.hr.haos.opplugin.web.structproject.validator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.haos.business.domain.common.service.impl.SystemParamHelper;
import kd.hr.haos.business.infrastructure.client.perm.HAOSPermUtils;
import kd.hr.haos.business.util.OrgPermHelper;
import kd.hr.haos.business.util.PatternUtil;
import kd.hr.haos.business.util.QFilterHelper;
import kd.hr.haos.common.constants.MultiLangEnum;
import kd.hr.haos.common.constants.masterdata.AdminOrgConstants;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.QueryEntityServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 其他组织架构导入校验器
 */
public class OtherStructProjectOrgImportValidator extends AbstractValidator {

	/**
	 * Structure project supplied by the caller and read by validate, getPermOrgResultWithSub and
	 * getParentOrgDy. It must carry id, rootorg, isincludevirtualorg, org, creator, enable and
	 * name.
	 */
	private DynamicObject structProjectDy;

	public OtherStructProjectOrgImportValidator(DynamicObject structProjectDy) {
		this.structProjectDy = structProjectDy;
	}

	/**
	 * Checks never stop early, so one row can collect several messages. The method also writes the
	 * stored isvirtualorg flag back onto rows whose organization already exists.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Used only for the virtual-organization check on the row's own org field, not for
		// adjusting existing organizations.
		HasPermOrgResult permOrg = OrgPermHelper.getHRPermOrg();
		// 当前组织架构ID
		long structProjectId = this.structProjectDy.getLong("id");
		// 根组织ID
		long rootOrgId = this.structProjectDy.getLong("rootorg.id");
		// 是否包含虚拟组织
		boolean isIncludeVirtualOrg = this.structProjectDy.getBoolean("isincludevirtualorg");
		// 维护当前组织架构下有权限的所有行政组织
		Optional<List<Long>> structProjectPermOrgOpt = getPermOrgResultWithSub();
		// 用户有权限的行政组织，如果为Optional.empty()，则视为用户有所有行政组织权限。
		Optional<List<Long>> adminOrgPermOrgOpt = getPermAdminOrg(AdminOrgConstants.ADMINORG_STRUCT);

		// The first pass fills the sets that drive the batch queries. Numbers are collected only
		// from rows flagged virtual, because only new virtual organizations are compared with
		// pending bills.
		Set<Long> pkIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
		Set<Long> parentIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
		Set<String> numberSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			pkIdSet.add(dataEntity.getLong("id"));
			parentIdSet.add(dataEntity.getLong("parentorg.id"));
			if (dataEntity.getBoolean("isvirtualorg")) {
				numberSet.add(dataEntity.getString("number"));
			}
		}

		// 查询在途单据号
		Map<String, String> inTransitBillMap = queryBillOrg(numberSet);
		// 检查行政组织在haos_structorgdetail中是否存在
		DynamicObject[] orgDetailResult = queryExistOrgId("isvirtualorg,org.id", pkIdSet);
		DynamicObject[] parentIdsResult = queryExistOrgId("id", parentIdSet);

		//保存真正存在的行政组织
		Map<Long, Boolean> virtualOrgDbMap = Maps.newHashMapWithExpectedSize(orgDetailResult.length);
		// Keys are the ids that have a stored record, and values hold the stored virtual flag. The
		// key set becomes existDbIds, so this map defines which organizations exist.
		Stream.of(orgDetailResult).forEach(org -> virtualOrgDbMap.put(org.getLong("id"), org.getBoolean("isvirtualorg")));
		Set<Long> existDbIds = virtualOrgDbMap.keySet();
		Set<Long> existDbParentIds = Stream.of(parentIdsResult).map(org -> org.getLong("id")).collect(Collectors.toSet());

		// Narrows the existing ids to those with a current time-line record in this structure.
		// Rows and parents not in these sets are treated as outside the structure.
		Set<Long> existOrgTeamIds = queryExistOrgTeamId(structProjectId, existDbIds);
		Set<Long> existParentOrgTeamIds = queryExistOrgTeamId(structProjectId, existDbParentIds);

		// 检查行政组织所属的组织体系是否被禁用
		Set<Long> orgIdSet = Stream.of(dataEntities).map(row -> row.getDataEntity().getLong("org.id")).collect(Collectors.toSet());
		HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
		DynamicObject[] orgEnableResult = orgHelper.queryOriginalArray("id,enable", new QFilter[]{new QFilter("id", "in", orgIdSet)});
		Map<Long, String> orgEnableMap = Maps.newHashMapWithExpectedSize(orgEnableResult.length);
		Stream.of(orgEnableResult).forEach(orgEnable -> orgEnableMap.put(orgEnable.getLong("id"), orgEnable.getString("enable")));

		// In the second pass every check below reads the sets built above and issues no further
		// batch queries.
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			long orgId = dataEntity.getLong("id");
			boolean orgIdExist = existDbIds.contains(orgId);
			boolean orgTeamIdExist = existOrgTeamIds.contains(orgId);
			boolean isVirtualOrg = dataEntity.getBoolean("isvirtualorg");
			// True only when the row is flagged virtual and no stored record matches its id,
			// meaning a new virtual organization will be created.
			boolean isNewVirtualOrg = !orgIdExist && isVirtualOrg;
			DynamicObject parentOrgDy = dataEntity.getDynamicObject("parentorg");
			String inputNumber = dataEntity.getString("number");
			//行政组织不是虚拟组织时，必填校验、管控是否有权限调整行政组织
			if (!isVirtualOrg) {
				//必填数据校验
				if (HRStringUtils.isEmpty(inputNumber)) {
					String errorMsg = ResManager.loadKDString("有必填项未填写：行政组织编码。", "OtherStructOrgImportValidator_0", "hrmp-haos-opplugin");
					this.addFatalErrorMessage(extendedDataEntity, errorMsg);
				} else {
					//如果行政组织不属于当前架构、上级组织必填。
					if (!existOrgTeamIds.contains(orgId) && HRObjectUtils.isEmpty(parentOrgDy)) {
						String errorMsg = ResManager.loadKDString("有必填项未填写：上级组织。", "OtherStructOrgImportValidator_18", "hrmp-haos-opplugin");
						this.addFatalErrorMessage(extendedDataEntity, errorMsg);
					}
					//调整行政组织范围校验
					if(adminOrgPermOrgOpt.isPresent() && !adminOrgPermOrgOpt.get().contains(orgId)){
						// Reached only when the scope is a concrete list that lacks the id. An
						// empty Optional skips this check.
						String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("“%s”不在用户权限范围内，请修改。",
								"OtherStructOrgImportValidator_19", "hrmp-haos-opplugin"), inputNumber);
						this.addFatalErrorMessage(extendedDataEntity, errorMsg);
					}
				}
			}
			// When the structure admits virtual organizations, an unknown id is acceptable only as
			// a new virtual organization. Otherwise every row must refer to an existing
			// organization, as checked further down.
			if (isIncludeVirtualOrg) {
				//新增虚拟行政组织，必填项，必填数据校验
				if (isNewVirtualOrg) {
					if (HRStringUtils.isEmpty(inputNumber)) {
						String errorMsg = ResManager.loadKDString("如果您需要新增虚拟组织，请填写“行政组织编码”。", "OtherStructOrgImportValidator_1", "hrmp-haos-opplugin");
						this.addFatalErrorMessage(extendedDataEntity, errorMsg);
					}
					String name = dataEntity.getString("name");
					if (HRStringUtils.isEmpty(name)) {
						String errorMsg = ResManager.loadKDString("如果您需要新增虚拟组织，请填写“行政组织名称”。", "OtherStructOrgImportValidator_2", "hrmp-haos-opplugin");
						this.addFatalErrorMessage(extendedDataEntity, errorMsg);
					}
					if (HRObjectUtils.isEmpty(parentOrgDy)) {
						String errorMsg = ResManager.loadKDString("如果您需要新增虚拟组织，请填写“上级组织”。", "OtherStructOrgImportValidator_17", "hrmp-haos-opplugin");
						this.addFatalErrorMessage(extendedDataEntity, errorMsg);
					}
				}
				//行政组织不存在且不是虚拟组织时，填写了编码则报错
				if (!orgIdExist && !isVirtualOrg && HRStringUtils.isNotEmpty(inputNumber)) {
					String errorMsg = ResManager.loadKDString("行政组织不存在，若您需新增虚拟组织，则需填写“是否虚拟组织”为“是”。", "OtherStructOrgImportValidator_4", "hrmp-haos-opplugin");
					this.addFatalErrorMessage(extendedDataEntity, errorMsg);
				}
				//虚拟组织标识为是且行政组织id已存在时，该行政组织id应该在本架构中存在
				if (isVirtualOrg && orgIdExist && !orgTeamIdExist && HRStringUtils.isNotEmpty(inputNumber)) {
					String errorMsg = ResManager.loadKDString("有相同行政组织编码存在，请修改。", "OtherStructOrgImportValidator_5", "hrmp-haos-opplugin");
					this.addFatalErrorMessage(extendedDataEntity, errorMsg);
				}
				//新增虚拟组织，编码不能与在途单据中的编码冲突
				String inTransitBillNo = inTransitBillMap.get(inputNumber);
				if (isNewVirtualOrg && Objects.nonNull(inTransitBillNo) && HRStringUtils.isNotEmpty(inputNumber)) {
					String errMsg = String.format(Locale.ROOT, ResManager.loadKDString("组织编码已存在在途组织调整单据“%s”中，请修改。", "OtherStructOrgImportValidator_6",
							"hrmp-haos-opplugin"), inTransitBillNo);
					this.addFatalErrorMessage(extendedDataEntity, errMsg);
				}
				if (isVirtualOrg) {
					//虚拟组织名称校验
					ILocaleString nameLocaleString = dataEntity.getLocaleString("name");
					// Each language entry of the name is tested separately. The GLang entry is
					// exempt, and each failing language adds its own message.
					nameLocaleString.forEach((code, name) -> {
						if (PatternUtil.valideName(name) && !HRStringUtils.equals(code, "GLang")) {
							String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("行政组织“%s”名称不允许有特殊的分隔符（!_\\），请修改。",
									"OtherStructOrgImportValidator_7", "hrmp-haos-opplugin"),MultiLangEnum.getName(code));
							this.addFatalErrorMessage(extendedDataEntity, errorMsg);
						}
					});
					//授权范围校验
					DynamicObject orgDy = dataEntity.getDynamicObject("org");
					if (Objects.nonNull(orgDy)) {
						if (!permOrg.hasAllOrgPerm() && !permOrg.getHasPermOrgs().contains(orgDy.getLong("id"))) {
							String errorMsg = String.format(Locale.ROOT,
									ResManager.loadKDString("您无权限在组织体系管理组织“%s”下新增组织。", "OtherStructOrgImportValidator_8", "hrmp-haos-opplugin"),
									orgDy.getString("name"));
							this.addFatalErrorMessage(extendedDataEntity, errorMsg);
						} else {
							// Only a stored enable value of "0" triggers the error. Reached only
							// when the user has permission on that org.
							if (HRStringUtils.equals(orgEnableMap.get(orgDy.getLong("id")), "0")) {
								String errorMsg = ResManager.loadKDString("组织体系管理组织被禁用。", "OtherStructOrgImportValidator_9", "hrmp-haos-opplugin");
								this.addFatalErrorMessage(extendedDataEntity, errorMsg);
							}
						}
					}
				}
			} else {
				if (!orgIdExist) {
					//行政组织不存在，报错
					String errorMsg = ResManager.loadKDString("行政组织不存在，请修改。", "OtherStructOrgImportValidator_10", "hrmp-haos-opplugin");
					this.addFatalErrorMessage(extendedDataEntity, errorMsg);
				}

			}
			// For an existing organization, the stored flag overrides the row's flag. Example:
			// stored true and row false sets the row to true. Stored false and row true is
			// rejected instead. The checks above have already used the row's original flag.
			if (orgIdExist) {
				//如果行政组织id存在，判断是否虚拟组织标识需要修改
				Boolean isVirtualOrgDb = virtualOrgDbMap.get(orgId);
				if (Objects.nonNull(isVirtualOrgDb)) {
					if (!isVirtualOrgDb && isVirtualOrg) {
						String errorMsg = ResManager.loadKDString("不能将已有行政组织设置为虚拟组织。", "OtherStructOrgImportValidator_11", "hrmp-haos-opplugin");
						this.addFatalErrorMessage(extendedDataEntity, errorMsg);
					} else {
						dataEntity.set("isvirtualorg", isVirtualOrgDb);
					}
				}
			}
			//如果表格是根节点，不能修改上级节点
			if (Objects.equals(rootOrgId, orgId) && Objects.nonNull(parentOrgDy)) {
				String errorMsg = ResManager.loadKDString("根组织不允许调整上级。。", "OtherStructOrgImportValidator_12", "hrmp-haos-opplugin");
				this.addFatalErrorMessage(extendedDataEntity, errorMsg);
			}
			//如果行政组织存在于本架构，判断当前登录用户是否有权限维护该行政组织
			if (existOrgTeamIds.contains(orgId) && structProjectPermOrgOpt.isPresent()
					&& !structProjectPermOrgOpt.get().contains(orgId)) {
				// Applies only to organizations already in this structure; new ones are instead
				// checked through their parent below.
				String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("您无权限维护“%1$s”架构的行政组织“%2$s”，请修改。", "OtherStructOrgImportValidator_13", "hrmp-haos-opplugin"), structProjectDy.getString("name"), inputNumber);
				this.addFatalErrorMessage(extendedDataEntity, errorMsg);
			}
			//上级组织必须在当前组织架构中存在
			if (Objects.nonNull(parentOrgDy) && !existParentOrgTeamIds.contains(parentOrgDy.getLong("id"))) {
				// The label joins number and name with "/" and drops empty parts. Example:
				// "A01/Sales", or just "Sales" when the number is empty.
				List<String> fields = Lists.newArrayListWithCapacity(2);
				fields.add(parentOrgDy.getString("number"));
				fields.add(parentOrgDy.getString("name"));
				String joinFields = fields.stream()
						.filter(HRStringUtils::isNotEmpty).collect(Collectors.joining("/"));
				String errorMsg = String.format(Locale.ROOT, ResManager.loadKDString("上级组织“%s”不存在，请修改。", "OtherStructOrgImportValidator_14", "hrmp-haos-opplugin"), joinFields);
				this.addFatalErrorMessage(extendedDataEntity, errorMsg);
			}

			//上级组织存在时，校验用户是否有上级组织的权限
			if (Objects.nonNull(parentOrgDy) && existDbParentIds.contains(parentOrgDy.getLong("id"))
					&& structProjectPermOrgOpt.isPresent() && !structProjectPermOrgOpt.get().contains(parentOrgDy.getLong("id"))) {
				// Only runs when the parent has a stored record, so a missing parent gets only the
				// existence message above.
				String errorMsg = ResManager.loadKDString("上级组织不在用户权限范围内，请修改。", "OtherStructOrgImportValidator_15", "hrmp-haos-opplugin");
				this.addFatalErrorMessage(extendedDataEntity, errorMsg);
			}
			//不能设置自己或自己的下级组织为上级组织
			if (isCircle(dataEntity, parentOrgDy)) {
				String errorMsg = ResManager.loadKDString("不能设置自己或自己的下级组织为上级组织，请修改。",
						"OtherStructOrgImportValidator_16", "hrmp-haos-opplugin");
				this.addFatalErrorMessage(extendedDataEntity, errorMsg);
			}

		}
	}

	/**
	 * Maps each entry number to its bill number. Empty input returns an empty map without touching
	 * the database. When several bills share a number, the row read last wins.
	 */
	private Map<String, String> queryBillOrg(Set<String> numbers) {
		Map<String, String> result = Maps.newLinkedHashMapWithExpectedSize(16);
		if (numbers.isEmpty()) {
			return result;
		}
		// 每个编码一个参数占位符
		String placeholders = String.join(",", Collections.nCopies(numbers.size(), "?"));
		String sql = "select  o.fbillno,e.fnumber  from  t_homs_orgchgbill o join t_homs_orgchgbillentry e on o.fid = e.fid where " +
				"o.fbillstatus in('B','D')  and e.fchangesceneid in(1010,1030) and e.fnumber in(" + placeholders + ")";
		// try-with-resources closes the DataSet even if reading a row fails.
		try (DataSet dataSet = DB.queryDataSet("queryBillOrg", DBRoute.of("hr"), sql, numbers.toArray())) {
			dataSet.forEach(row -> result.put(row.getString("fnumber"), row.getString("fbillno")));
		}

		return result;
	}

	/**
	 * 获取当前登录用户针对该组织架构的管理范围。
	 * 1.当前登录用户是否为组织架构创建人并具有组织权限，如果是则视为当前登录用户具有该组织架构下所有组织权限。
	 * 2.如果组织架构已禁用，则视登录用户无调整该组织架构下组织的权限。
	 * 3.如果1、2都不满足条件，则按组织架构查询用户有权限的行政组织。
	 *
	 * @return 当前登录用户针对该组织架构的管理范围。如果有所有权限返回Optional.empty()；否则为有权限的行政组织ID。
	 */
	private Optional<List<Long>> getPermOrgResultWithSub() {
		long userId = RequestContext.get().getCurrUserId();
		long structProjectOrgId = this.structProjectDy.getLong("org.id");
		long structProjectId = this.structProjectDy.getLong("id");
		//获取组织架构创建人
		long structProjectCreatorId = this.structProjectDy.getLong("creator.id");
		// The creator shortcut depends on a system parameter tied to the structure's org, as well
		// as the user id matching the creator.
		boolean creatorHasPermission = SystemParamHelper.getCreatorHasPermission(structProjectOrgId);
		// 当前登录用户是否为组织架构创建人并具有组织权限，如果是则视为当前登录用户具有该组织架构下所有组织权限
		if (creatorHasPermission && Objects.equals(userId, structProjectCreatorId)) {
			return Optional.empty();
		}
		String structProjectEnable = this.structProjectDy.getString("enable");
		// 组织架构被禁用，则视登录用户无调整该组织架构下组织的权限。
		if (HRStringUtils.equals(structProjectEnable, "10")) { // 停用
			return Optional.of(new ArrayList<>());
		}
		// Otherwise the scope comes from the permission service, filtered by this structure's id.
		return getPermAdminOrg(structProjectId);
	}

	/**
	 * 当前登录用户具有调整行政组织功能下的所有组织。
	 *
	 * @return 当前登录用户具有调整行政组织功能下的所有组织ID。如果用户有功能下的所有组织返回Optional.empty()；否则返回用户有该功能权限的组织ID
	 */
	private Optional<List<Long>> getPermAdminOrg(long structProjectId) {
		long userId = RequestContext.get().getCurrUserId();

		String permEntityId = "haos_structorgdetail";
		// The entity key is resolved to its data entity number before it is sent to the service.
		permEntityId = QueryEntityServiceHelper.getDataEntityNumber(permEntityId);
		String propKey = "boid";
		Map<String, Object> customInParam = HAOSPermUtils.getStructProjectCustomInParam(propKey, structProjectId);
		AuthorizedOrgResult result = (AuthorizedOrgResult) HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSBizDataPermissionService", "getUserAdminOrgs", new Object[]{userId, "217WYC/L9U7E",
				permEntityId, "47150e89000000ac", propKey, customInParam});
		if (result.isHasAllOrgPerm()) {
			return Optional.empty();
		}
		return Optional.ofNullable(result.getHasPermOrgs());
	}

	/**
	 * 判断上级组织是否为组织自身或其下级组织
	 *
	 * @param orgDy       行政组织
	 * @param parentOrgDy 上级组织
	 * @return boolean true：上级组织是该组织自身或其下级组织。false：不是
	 */
	private boolean isCircle(DynamicObject orgDy, DynamicObject parentOrgDy) {
		if (Objects.isNull(orgDy) || Objects.isNull(parentOrgDy)) {
			return false;
		}
		long orgId = orgDy.getLong("id");
		long parentOrgId = parentOrgDy.getLong("id");

		//如果上级组织是自己，也属于环
		if (Objects.equals(orgId, parentOrgId)) {
			return true;
		}

		DynamicObject result = getParentOrgDy(orgId);
		if (Objects.isNull(result)) {
			return false;
		}
		if (result.getLong("parentorg.id") == parentOrgId) {
			return false;
		}

		// 沿上级组织链向上查找，遇到自身即为环
		do {
			// parentOrgId is reused as the climbing cursor, so after the first step it no longer
			// holds the proposed parent.
			DynamicObject circleResult = getParentOrgDy(parentOrgId);
			if (Objects.isNull(circleResult)) {
				return false;
			}
			parentOrgId = circleResult.getLong("parentorg.id");
			if (parentOrgId == 0) {
				return false;
			}
		} while (orgId != parentOrgId);
		return true;
	}

	/**
	 * 获取上级组织ID
	 *
	 * @param orgId 行政组织ID
	 * @return DynamicObject
	 */
	private DynamicObject getParentOrgDy(long orgId) {
		// Reads the current time-line record of the organization within the injected structure
		// project. Callers treat null as "not in this structure".
		HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
		return structHelper.queryOne("parentorg.id", new QFilter[]{QFilterHelper.createTimeLineCurrentDataFilter(), new QFilter("structproject", "=", structProjectDy.getLong("id")), new QFilter("adminorg", "=", orgId)});
	}

	/**
	 * 检查行政组织是否存在该架构下
	 *
	 * @param structProjectId 当前架构id
	 * @param orgTeamIds      待查询ids
	 * @return 本架构存在ID
	 */
	private Set<Long> queryExistOrgTeamId(long structProjectId, Set<Long> orgTeamIds) {
		// Filters on the current time line, the given structure and the id set. adminorg
		// references that are null are dropped, so the result is a subset of orgTeamIds.
		HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
		DynamicObject[] structOrgResult = structHelper.query("adminorg.id",
				new QFilter[]{QFilterHelper.createTimeLineCurrentDataFilter(), new QFilter("structproject", "=",
						structProjectId), new QFilter("adminorg", "in", orgTeamIds)});
		return Stream.of(structOrgResult).map(structDy -> structDy.getDynamicObject("adminorg")).filter(Objects::nonNull).map(adminOrgDy -> adminOrgDy.getLong("id")).collect(Collectors.toSet());
	}

	/**
	 * The filter is id IN set AND (datastatus = "1" OR isvirtualorg = true). selectProperties
	 * differs per caller: the org lookup needs isvirtualorg and org.id, while the parent lookup
	 * needs only id.
	 */
	private DynamicObject[] queryExistOrgId(String selectProperties, Set<Long> pkIdSet) {
		HRBaseServiceHelper orgDetailHelper = new HRBaseServiceHelper("haos_structorgdetail");
		QFilter filter = new QFilter("id", "in", pkIdSet).and(new QFilter("datastatus", "=", "1").or(new QFilter("isvirtualorg",
				"=", Boolean.TRUE)));
		return orgDetailHelper.query(selectProperties, new QFilter[]{filter});
	}
}
