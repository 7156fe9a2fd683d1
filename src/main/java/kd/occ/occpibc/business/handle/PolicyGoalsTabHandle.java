/*
 * Turns audited rebate policy goals into pre-relation models and query parameter models, and marks
 * processed goals as pre-settled. queryPolicyGoals loads the goals with their header,
 * signing-customer, product and formula fields. constructEntryModel and constructParam each emit
 * one model per signing-customer row of every goal. Products are resolved in one of two ways,
 * chosen by the isrealtime flag: real-time goals expand the selected item classes through the
 * shared hierarchy cache, while other goals use the sub product models listed under the product
 * rows. Both ways map the classes to offerings through OfferingHandle. The hierarchy cache is a
 * singleton that constructEntryModel fills and leaves filled, while constructParam empties it when
 * it returns.
 */
package kd.occ.occpibc.business.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.handle.HorizontChildCache;
import kd.occ.ocbase.common.status.Status;
import kd.occ.occpibc.common.model.BenefitCustomerQueryParamModel;
import kd.occ.occpibc.common.model.PreRelationEntityModel;
import kd.occ.occpibc.common.model.PreRelationModel;
import kd.occ.occpibc.common.model.PreRelationQueryParamModel;

public class PolicyGoalsTabHandle {
	private static final String POLICY_GOALS = "occpic_rebatetarget";

	private static final String POLICY_GOALS_SELECT_FIELDS = "id,policy,country,areadept,rptoffice,kpi.childtype,currency,signparty,starttime,endtime,salesattr,chlfirstclassid,chlsecclass,kpi.inspiretype,kpi.targetcaltype,settleperiod,benifitchl,benifitcustomer,isrealtime,kpi.laddertype,highestpercent,rebatetype";

	private static final String POLICY_GOALS_SELECT_CUSTOMER_FIELDS = "signcustentity,signcustentity.schannelfirstclass,signcustentity.schannelsecclass,signcustentity.signcustomer,signcustentity.signchannel";

	private static final String POLICY_GOALS_SELECT_PRODUCT_FIELDS = "itemclassentity,itemclassentity.productmodel,firstclass,secondclass,thirdclass,fourthclass,productmodel,itemclassentity.subentryentity,subentryentity.subproductmodel,subfourthclass,subthirdclass,subsecondclass,subfirstclass";

	private static final String POLICY_GOALS_SELECT_FORMULA = "formulaentity,formulaentity.rebatepercent,formulaentity.rebateamount";

	public List<DynamicObject> queryPolicyGoals() {
		// Only goals in audited status are selected, and all of them are loaded at once.
		QFilter qf = new QFilter("billstatus", QCP.equals, Status.AUDITED);
		// The four constants are joined with commas into one selection, so each must stay a
		// comma-separated list with no leading or trailing comma.
		String param = POLICY_GOALS_SELECT_FIELDS + "," + POLICY_GOALS_SELECT_CUSTOMER_FIELDS + ","
				+ POLICY_GOALS_SELECT_PRODUCT_FIELDS + "," + POLICY_GOALS_SELECT_FORMULA;
		DynamicObject[] policyGoalsCollection = BusinessDataServiceHelper.load(POLICY_GOALS, param, qf.toArray());
		// Arrays.asList gives a fixed-size list backed by the loaded array, so callers cannot add
		// or remove goals from it.
		return Arrays.asList(policyGoalsCollection);
	}

	public List<PreRelationModel> constructEntryModel(List<DynamicObject> policyGoals) {
		List<PreRelationModel> preRelations = new ArrayList<>();
		// A goal with no signing-customer rows adds no model at all.
		for (DynamicObject policyGoal : policyGoals) {
			List<PreRelationModel> relationModels = constructEntry(policyGoal);
			preRelations.addAll(relationModels);
		}
		return preRelations;

	}

	public List<PreRelationQueryParamModel> constructParam(List<DynamicObject> policyGoals) {
		List<PreRelationQueryParamModel> preRelationQueryParamModels = new ArrayList<>();
		for (DynamicObject policyGoal : policyGoals) {
			Long policyGoalId = policyGoal.getLong("id");
			Long rebatepolicy = policyGoal.getLong("policy.id");
			Long benifitCustomer = policyGoal.getLong("benifitcustomer.id");
			Long benifitChl = policyGoal.getLong("benifitchl.id");
			DynamicObjectCollection signCustomers = policyGoal.getDynamicObjectCollection("signcustentity");
			// Each parameter carries the goal id, the policy, the benefit customer and this row's
			// signing channel; constructOtherParam then adds the product and header fields.
			for (DynamicObject signCustomer : signCustomers) {
				PreRelationQueryParamModel param = new PreRelationQueryParamModel();
				param.setPolicy(rebatepolicy);
				param.setPolicyGoalId(policyGoalId);
				param.setSignCustomerChannel(signCustomer.getLong("signchannel.id"));
				BenefitCustomerQueryParamModel benefitCustomerParam = new BenefitCustomerQueryParamModel();
				benefitCustomerParam.setBenefitCustomer(benifitCustomer);
				benefitCustomerParam.setBenefitChannelId(benifitChl);
				param.setBenefitCustomer(benefitCustomerParam);
				// constructOtherParam fills and returns the same object, so the reassignment keeps
				// the reference unchanged.
				param = constructOtherParam(policyGoal, param);
				preRelationQueryParamModels.add(param);
			}
		}
		// clear the hierarchy cache filled while building the parameters
		HorizontChildCache.getInstance().removeAllCacheData();
		return preRelationQueryParamModels;
	}

	private List<PreRelationModel> constructEntry(DynamicObject policyGoal) {
		List<PreRelationModel> relationModels = new ArrayList<>();

		DynamicObjectCollection signCustomers = policyGoal.getDynamicObjectCollection("signcustentity");

		// one model per signing customer row
		for (DynamicObject signCustomer : signCustomers) {
			PreRelationModel preRelationModel = new PreRelationModel();
			preRelationModel.setRebatePolicy(policyGoal.getLong("policy.id"));

			// Header references are copied only when set, and the same header values are repeated
			// in the model of every signing row.
			DynamicObject country = policyGoal.getDynamicObject("country");
			if (country != null) {
				preRelationModel.setCountryNumber(country.getString("number"));
				preRelationModel.setCountry(country.getLong("id"));
			}
			DynamicObject areaDept = policyGoal.getDynamicObject("areadept");
			if (areaDept != null) {
				preRelationModel.setAreaDept(areaDept.getLong("id"));
			}
			DynamicObject rptOffice = policyGoal.getDynamicObject("rptoffice");
			if (rptOffice != null) {
				preRelationModel.setRptOffice(rptOffice.getLong("id"));
			}
			DynamicObject signChl = signCustomer.getDynamicObject("signchannel");
			if (signChl != null) {
				preRelationModel.setSignCustomerChannel(signChl.getLong("id"));
			}
			DynamicObject signedCustomer = signCustomer.getDynamicObject("signcustomer");
			if (signedCustomer != null) {
				preRelationModel.setSignCustomerBG(signedCustomer.getLong("id"));
			}
			DynamicObject chlFirstClass = signCustomer.getDynamicObject("schannelfirstclass");
			if (chlFirstClass != null) {
				preRelationModel.setbChannelFirstClass(chlFirstClass.getLong("id"));
			}
			DynamicObject chlSecClass = signCustomer.getDynamicObject("schannelsecclass");
			if (chlSecClass != null) {
				preRelationModel.setbChannelSecClass(chlSecClass.getLong("id"));
			}
			// The KPI attributes are taken as text, not as references.
			preRelationModel.setChildType(policyGoal.getString("kpi.childtype"));
			preRelationModel.setInspireType(policyGoal.getString("kpi.inspiretype"));
			preRelationModel.setTargetCalTypeId(policyGoal.getString("kpi.targetcaltype"));
			preRelationModel.setRebateType(policyGoal.getString("rebatetype"));
			preRelationModel.setSettPeriod(policyGoal.getString("settleperiod"));
			DynamicObject currency = policyGoal.getDynamicObject("currency");
			if (currency != null) {
				preRelationModel.setCurrency(currency.getLong("id"));
			}
			DynamicObject signParty = policyGoal.getDynamicObject("signparty");
			if (signParty != null) {
				preRelationModel.setRpContractSubject(signParty.getLong("id"));
			}
			preRelationModel.setTargetStartTime(policyGoal.getDate("starttime"));
			preRelationModel.setTargetDndTime(policyGoal.getDate("endtime"));
			// The ladder type is copied by its number rather than its id.
			DynamicObject laddertype = policyGoal.getDynamicObject("kpi.laddertype");
			if (laddertype != null) {
				preRelationModel.setLadderType(laddertype.getString("number"));
			}
			preRelationModel.setHighEstPercent(policyGoal.getBigDecimal("highestpercent"));
			setSalesAttr(policyGoal, preRelationModel);
			setPercentAndAmount(policyGoal, preRelationModel);

			// The product rows depend only on the goal, so each signing row gets its own, equal
			// list, rebuilt (including its cache and offering lookups) once per row.
			List<PreRelationEntityModel> preRelationEntityModels = constructBody(policyGoal);
			preRelationModel.setPretRelationEntityModels(preRelationEntityModels);

			relationModels.add(preRelationModel);
		}

		return relationModels;

	}

	/**
	 * Both lists are filled in formula-row order and stay index-aligned, so entry i of each list
	 * comes from formula row i.
	 */
	private void setPercentAndAmount(DynamicObject policyGoal, PreRelationModel preRelationModel) {
		DynamicObjectCollection formulaEntitys = policyGoal.getDynamicObjectCollection("formulaentity");
		List<BigDecimal> rebatePercentList = new ArrayList<>();
		List<BigDecimal> rebateAmountList = new ArrayList<>();
		for (DynamicObject formulaEntity : formulaEntitys) {
			rebatePercentList.add(formulaEntity.getBigDecimal("rebatepercent"));
			rebateAmountList.add(formulaEntity.getBigDecimal("rebateamount"));
		}
		preRelationModel.setRebateAmounts(rebateAmountList);
		preRelationModel.setRebatePercents(rebatePercentList);
	}

	private void setSalesAttr(DynamicObject policyGoal, PreRelationModel preRelationModel) {
		DynamicObjectCollection salesattr = policyGoal.getDynamicObjectCollection("salesattr");
		List<Long> salesattrs = new ArrayList<>();
		// Each sales-attribute row is read through the reference at property index 1, whose id is
		// collected. The raw collection is also passed on unchanged.
		salesattr.stream().forEach(item -> salesattrs.add(item.getDynamicObject(1).getLong("id")));
		preRelationModel.setSalesattrs(salesattrs);
		preRelationModel.setSalesattrsCollection(salesattr);
	}

	private List<PreRelationEntityModel> constructBody(DynamicObject policyGoal) {
		List<PreRelationEntityModel> preRelationEntityModels = new ArrayList<>();
		DynamicObjectCollection products = policyGoal.getDynamicObjectCollection("itemclassentity");
		boolean isrealtime = policyGoal.getBoolean("isrealtime");
		// Real-time goals expand their selected classes through the hierarchy. Other goals take
		// the sub product models listed under the product rows directly.
		if (isrealtime) {
			setProductRealtime(products, policyGoal, preRelationEntityModels);
		} else {
			DynamicObjectCollection subentryentitys = null;
			// gather the sub entries of all product rows into one collection
			for (DynamicObject product : products) {
				DynamicObjectCollection subs = product.getDynamicObjectCollection("subentryentity");
				// A new collection gathers the rows, so the goal's own entries stay as they are. It
				// stays null when there are no product rows.
				if (subentryentitys == null) {
					subentryentitys = new DynamicObjectCollection();
				}
				subentryentitys.addAll(subs);
			}
			// setsProduct stops when the gathered collection is empty, so no entry models are
			// added in that case.
			setsProduct(subentryentitys, policyGoal, preRelationEntityModels);
		}

		return preRelationEntityModels;
	}

	/**
	 * Takes the most specific class selected on each product row and expands it to its paths in the item
	 * class hierarchy.
	 */
	private List<List<Long>> getAllProductId(DynamicObjectCollection products) {
		// On each row the most specific class that is set wins, checked in this order: product
		// model, then fourth, third, second and first class. A row with second and third class set
		// contributes the third class id, and a row with none adds nothing.
		List<Long> productIds = new ArrayList<>();
		for (DynamicObject product : products) {
			DynamicObject productModel = product.getDynamicObject("productmodel");
			if (productModel != null) {
				Long id = productModel.getLong("id");
				productIds.add(id);
			} else {
				DynamicObject fourthclass = product.getDynamicObject("fourthclass");
				if (fourthclass != null) {
					Long id = fourthclass.getLong("id");
					productIds.add(id);
				} else {
					DynamicObject thirdclass = product.getDynamicObject("thirdclass");

					if (thirdclass != null) {
						Long id = thirdclass.getLong("id");
						productIds.add(id);
					} else {
						DynamicObject secondclass = product.getDynamicObject("secondclass");
						if (secondclass != null) {
							Long id = secondclass.getLong("id");
							productIds.add(id);
						} else {
							DynamicObject firstclass = product.getDynamicObject("firstclass");
							if (firstclass != null) {
								Long id = firstclass.getLong("id");
								productIds.add(id);
							}
						}
					}

				}
			}
		}
		List<List<Long>> resultList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(productIds)) {
			HorizontChildCache horizontChildCache = HorizontChildCache.getInstance();
			for (Long productId : productIds) {
				// Each class can expand to several paths. The callers treat the first element of a
				// path as its leaf id.
				List<List<Long>> idLists = horizontChildCache.getFromCache("mdr_item_class", productId);
				resultList.addAll(idLists);
			}
		}
		// Deduplication runs after all rows are expanded, so overlapping selections on different
		// rows yield each leaf's path only once.
		distinctProductIds(resultList);

		return resultList;
	}

	private void setProductRealtime(DynamicObjectCollection products, DynamicObject policyGoal,
			List<PreRelationEntityModel> preRelationEntityModels) {
		List<List<Long>> allProductId = getAllProductId(products);
		setProductModel(allProductId, policyGoal, preRelationEntityModels);
	}

	private List<Long> getAllLeafProductId(DynamicObjectCollection products) {
		List<List<Long>> idLists = getAllProductId(products);
		List<Long> result = new ArrayList<Long>();
		// Only the first id of each path is kept. After distinctProductIds these ids are already
		// distinct.
		for (List<Long> ids : idLists) {
			if (!CollectionUtils.isEmpty(ids)) {

				result.add(ids.get(0));

			}
		}
		return result;

	}

	private void setProductModel(List<List<Long>> resultList, DynamicObject policyGoal,
			List<PreRelationEntityModel> preRelationEntityModels) {
		if (CollectionUtils.isEmpty(resultList)) {
			return;
		}
		List<Long> productIds = new ArrayList<>(resultList.size());
		// only paths with at least five levels contribute their leaf id
		for (List<Long> list : resultList) {
			// A path [9, 8, 7, 6, 5] contributes 9, while [8, 7, 6, 5] contributes nothing. If no
			// path qualifies, getOfferings is queried with an empty id list.
			if (list.size() < 5) {
				continue;
			}
			productIds.add(list.get(0));
		}
		// One entry model is created per distinct offering, not per class, so classes sharing an
		// offering produce a single row.
		List<Long> offerings = OfferingHandle.getOfferings(productIds);

		for (Long offering : offerings) {
			PreRelationEntityModel preRelationEntityModel = new PreRelationEntityModel();
			preRelationEntityModel.setPolicygoal(policyGoal.getLong("id"));

			// The benefit channel and customer come from the goal header, so every entry row of a
			// goal carries the same pair.
			DynamicObject benefitChannel = policyGoal.getDynamicObject("benifitchl");
			if (benefitChannel != null) {
				preRelationEntityModel.setCustomerChanelId(benefitChannel.getLong("id"));

			}
			DynamicObject benefitCustomer = policyGoal.getDynamicObject("benifitcustomer");
			if (benefitCustomer != null) {
				preRelationEntityModel.setCustomerBgId(benefitCustomer.getLong("id"));
			}

			preRelationEntityModel.setProductNumberId(offering);

			// Either level may be null when the offering's group is unset or has no cached paths.
			// The second level is also null for a one-entry path.
			preRelationEntityModel.setFirstLevelId(OfferingHandle.getFirstLevelById(offering));

			preRelationEntityModel.setSecLevelId(OfferingHandle.getSecLevelById(offering));
			preRelationEntityModels.add(preRelationEntityModel);
		}

	}

	/**
	 * Removes empty paths and paths whose leaf id already occurred.
	 */
	private void distinctProductIds(List<List<Long>> idLists) {
		// The map only records which leaf ids were seen, keyed by their text form, so the first
		// path for each leaf survives.
		Map<String, List<Long>> map = new HashMap<String, List<Long>>();
		for (int i = 0; i < idLists.size(); i++) {
			List<Long> list = idLists.get(i);
			if (CollectionUtils.isEmpty(list)) {
				if (i >= 0) {
					// After a removal the index steps back, so the element that shifted into
					// position i is checked next. In [[1,2],[1,3],[4]], [1,3] is removed and [4]
					// is then read at index 1.
					idLists.remove(i);
					i--;
				}
			} else {
				String key = list.get(0).toString();
				if (map.get(key) != null) {
					if (i >= 0) {
						idLists.remove(i);
						i--;
					}
				} else {
					map.put(key, list);
				}
			}
		}
	}

	private void setsProduct(DynamicObjectCollection products, DynamicObject policyGoal,
			List<PreRelationEntityModel> preRelationEntityModels) {

		if (CollectionUtils.isEmpty(products)) {
			return;
		}
		List<Long> productIds = new ArrayList<>();

		// Sub rows without a sub product model are skipped, and if none has one, no entry models
		// are added.
		for (DynamicObject product : products) {
			DynamicObject productModel = product.getDynamicObject("subproductmodel");
			if (productModel != null) {
				productIds.add(productModel.getLong("id"));
			}
		}
		if (CollectionUtils.isEmpty(productIds)) {
			return;
		}
		List<Long> offerings = OfferingHandle.getOfferings(productIds);
		if (CollectionUtils.isEmpty(offerings)) {
			return;
		}
		// Builds the same entry model as setProductModel, one per distinct offering of the listed
		// sub product models.
		for (Long offering : offerings) {
			PreRelationEntityModel preRelationEntityModel = new PreRelationEntityModel();
			preRelationEntityModel.setPolicygoal(policyGoal.getLong("id"));

			DynamicObject benefitChannel = policyGoal.getDynamicObject("benifitchl");
			if (benefitChannel != null) {
				preRelationEntityModel.setCustomerChanelId(benefitChannel.getLong("id"));

			}
			DynamicObject benefitCustomer = policyGoal.getDynamicObject("benifitcustomer");
			if (benefitCustomer != null) {
				preRelationEntityModel.setCustomerBgId(benefitCustomer.getLong("id"));
			}

			preRelationEntityModel.setProductNumberId(offering);

			preRelationEntityModel.setFirstLevelId(OfferingHandle.getFirstLevelById(offering));

			preRelationEntityModel.setSecLevelId(OfferingHandle.getSecLevelById(offering));
			preRelationEntityModels.add(preRelationEntityModel);

		}

	}

	private PreRelationQueryParamModel constructOtherParam(DynamicObject policyGoal, PreRelationQueryParamModel param) {

		// Product ids follow the same isrealtime split as constructBody. Real-time goals give
		// distinct leaf ids of the expanded hierarchy; other goals give sub product model ids, and
		// repeats are kept there.
		DynamicObjectCollection products = policyGoal.getDynamicObjectCollection("itemclassentity");
		List<Long> productModels = new ArrayList<>();
		boolean isrealtime = policyGoal.getBoolean("isrealtime");
		if (isrealtime) {
			productModels = getAllLeafProductId(products);
		} else {
			DynamicObjectCollection subentryentitys = null;
			for (DynamicObject product : products) {
				DynamicObjectCollection subs = product.getDynamicObjectCollection("subentryentity");
				if (subentryentitys == null) {
					subentryentitys = new DynamicObjectCollection();
				}
				subentryentitys.addAll(subs);

			}
			if (!CollectionUtils.isEmpty(subentryentitys)) {
				for (DynamicObject subentryentity : subentryentitys) {
					if (subentryentity.getDynamicObject("subproductmodel") != null) {
						productModels.add(subentryentity.getDynamicObject("subproductmodel").getLong("id"));
					}
				}
			}
		}
		param.setProductModels(productModels);
		DynamicObject country = policyGoal.getDynamicObject("country");
		if (country != null) {
			param.setCountryNumber(country.getString("number"));
			param.setCountry(country.getLong("id"));
		}
		DynamicObject areaDept = policyGoal.getDynamicObject("areadept");
		if (areaDept != null) {
			param.setRegion(areaDept.getLong("id"));
		}
		DynamicObject rptOffice = policyGoal.getDynamicObject("rptoffice");
		if (rptOffice != null) {
			param.setRepOffice(rptOffice.getLong("id"));
		}

		// The child type is read as an object and turned into text, whereas the entry model reads
		// the same field with getString.
		Object childType = policyGoal.get("kpi.childtype");
		param.setChildType(childType.toString());

		DynamicObjectCollection packageOrders = policyGoal.getDynamicObjectCollection("salesattr");
		List<Long> packageOrderList = new ArrayList<>();
		// The package orders use the same index-1 reference as setSalesAttr. An empty list leaves
		// the package order unset on the parameter.
		packageOrders.stream()
				.forEach(packageOrder -> packageOrderList.add(packageOrder.getDynamicObject(1).getLong("id")));
		if (!CollectionUtils.isEmpty(packageOrderList)) {
			param.setPackageOrder(packageOrderList);
		}

		DynamicObject policyCurrency = policyGoal.getDynamicObject("currency");
		if (policyCurrency != null) {
			param.setPolicyCurrency(policyCurrency.getLong("id"));
		}
		DynamicObject contractSubject = policyGoal.getDynamicObject("signparty");
		if (contractSubject != null) {
			param.setContractSubject(contractSubject.getLong("id"));
		}
		param.setDateStart(policyGoal.getDate("starttime"));
		param.setDateEnd(policyGoal.getDate("endtime"));

		param.setProductModels(productModels);

		return param;
	}

	/**
	 * Marks the given policy goals as pre-settled.
	 *
	 * @param ids
	 *            ids of the policy goals
	 */
	public void writeBackById(List<Long> ids) {
		// A blank object of the goal entity supplies its full type, so the goals are loaded with
		// every field of the entity rather than a selection.
		DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject(POLICY_GOALS)
				.getDynamicObjectType();
		DynamicObject[] policyGoals = BusinessDataServiceHelper.load(ids.toArray(), dynamicObjectType);
		// An empty or null load result leaves nothing to save.
		if(policyGoals==null||policyGoals.length==0) {
			return;
		}
		for (DynamicObject policyGoal : policyGoals) {
			// Only the presettle flag is changed, and the whole batch is then saved in one call.
			policyGoal.set("presettle", Boolean.TRUE);
		}
		SaveServiceHelper.save(policyGoals);
	}
}
