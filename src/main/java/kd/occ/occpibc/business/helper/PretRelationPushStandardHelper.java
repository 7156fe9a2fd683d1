/*
 * Builds or updates rebate pre-budget bills (occpic_rebateprebudget) from the relation records
 * returned by getTodayData, and saves them with one change-log record for each relation row they
 * take in. push drives the flow. For each relation it loads the rebate policy and looks for a bill
 * with the same channel, policy and date range, first among bills already collected in this run
 * and then in the database. It then fills a new bill through setEntry or merges rows into the
 * found bill through updateEntry. After the loop, rows of fixed-amount bills are redistributed,
 * row tax is computed from each material's tax rate, and txSave writes bills and logs and writes
 * back policy goals in one transaction.
 */
package kd.occ.occpibc.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.ReturnOrderHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.occpibc.business.handle.PolicyGoalsTabStandardHandle;
import kd.occ.occpibc.business.handle.PretRelationTabStandardHandle;

/**
 * 预预算回写
 */
public class PretRelationPushStandardHelper {
	/**
	 * Source of the relation records that push processes; each record carries header references
	 * plus an entryentity of per-material measures.
	 */
	private static final PretRelationTabStandardHandle pretRelationTabHandle = new PretRelationTabStandardHandle();
	/**
	 * Receives the de-duplicated policy goal ids after the bills and logs have been saved.
	 */
	private static final PolicyGoalsTabStandardHandle policyGoalsTabHandle = new PolicyGoalsTabStandardHandle();

	/**
	 * 返利政策查询字段，用逗号隔开
	 */
	private static final String REBATE_POLICY_SELECT_FIELDS = "kpi.laddertype,rebatetype,formula,settperiod,kpi.targetcaltype,kpi.name,name";

	/**
	 * 预预算回写
	 */
	public boolean push() {
		DynamicObject[] pretRelations = pretRelationTabHandle.getTodayData();
		// Bills to save, also searched by findRebatePreData, so that several relations sharing
		// channel, policy and dates fill one bill instance instead of creating duplicates.
		List<DynamicObject> saveEntry = new ArrayList<DynamicObject>();
		// Collects one occpibc_pretrelationlog record per relation row appended (type A) or
		// updated (type B); written in the same transaction as the bills.
		List<DynamicObject> logEntrys = new ArrayList<DynamicObject>();
		for (DynamicObject pretRelation : pretRelations) {
			// 渠道签约主体
			Long signCustomerChannel = pretRelation.getLong("signcustomerchannel.id");
			// 返利政策
			Long rebatePolicy = pretRelation.getLong("rebatepolicy.id");
			Date beginDate = pretRelation.getDate("rpbegindate");
			Date endDate = pretRelation.getDate("rpenddate");
			// Only the fields in REBATE_POLICY_SELECT_FIELDS are loaded; the values are read only
			// when a new bill header is built in setEntryProperty.
			DynamicObject rebatePolicyEntry = BusinessDataServiceHelper.loadSingle(rebatePolicy, "occpic_rebatepolicy",
					REBATE_POLICY_SELECT_FIELDS);
			// 按渠道、返利政策、起止日期查找返利预预算
			DynamicObject rebatePreData = findRebatePreData(saveEntry, signCustomerChannel, rebatePolicy, beginDate, endDate);
			// A bill is matched only when channel, policy, begin date and end date are all equal,
			// a bill built or loaded earlier in this run first. Without a match a new bill is built
			// from every relation row. With a match the relation rows are merged into that bill.
			if (rebatePreData == null) {
				DynamicObject rebatePrebudget = BusinessDataServiceHelper.newDynamicObject("occpic_rebateprebudget");
				// Header first, then one row and one A-type log per relation row.
				setEntry(rebatePrebudget, pretRelation, rebatePolicyEntry, logEntrys);
				// 合计数量
				sumEntitys(rebatePrebudget);
				// Adding it here lets later relations in this loop with the same key find and
				// merge into this same instance.
				saveEntry.add(rebatePrebudget);
			} else {
				// 预预算完成标识 true跳过
				boolean isFinish = rebatePreData.getBoolean("isbudgetfinish");
				// 单据状态为E的跳过
				String billStatus = rebatePreData.getString("billstatus");
				// A finished or E-status bill stays unchanged and its relation rows produce no
				// log; it is also not added to saveEntry here, so it is saved only if an earlier
				// relation already put it there.
				if (isFinish || "E".equals(billStatus)) {
					continue;
				}
				// 更新返利预预算单据
				updateEntry(rebatePreData, pretRelation, logEntrys);
				// 合计数量
				sumEntitys(rebatePreData);
				// A bill found in saveEntry is the same instance and must not be listed twice; a
				// bill just loaded from the database is added once, and later relations then find
				// it in memory.
				if (!saveEntry.contains(rebatePreData)) {
					saveEntry.add(rebatePreData);
				}
			}
			
		}
		// 针对固定返利的数据重算返利金额和总返利金额
		recalRebatePrebudgetForFixedAmount(saveEntry);
		 // 处理预算单的税率
        handlerTaxOfRebatePrebudget(saveEntry);
		// Nothing is written before this call, so an exception in any earlier step leaves the
		// database unchanged.
		txSave(saveEntry, logEntrys);
		// Always true when reached; failures surface only as exceptions from the steps above.
		return true;
	}

	/**
	 * For every row of every bill that has a positive material id and a rebate amount, looks up
	 * the material's tax rate and stores its id and value, then computes the row tax. Rows with no
	 * rate found keep their previous tax fields.
	 */
	private void handlerTaxOfRebatePrebudget(List<DynamicObject> rebatePrebudgetList) {
		if (!CollectionUtils.isEmpty(rebatePrebudgetList)) {
			// Cache shared across all bills of this run and handed to getTaxRateByMaterial, so
			// each material's rate is looked up through it rather than per row; 50 per bill is
			// only a sizing hint.
			Map<Long, DynamicObject> taxRateCache = new HashMap<Long, DynamicObject>(
				rebatePrebudgetList.size() * 50);// 根据物料取相应税率的缓存
			for (DynamicObject rebatePrebudget : rebatePrebudgetList) {
				DynamicObjectCollection rebatePrebudgetEntries = rebatePrebudget.getDynamicObjectCollection("entryentity");
				for (DynamicObject rebatePrebudgetEntry : rebatePrebudgetEntries) {
					// 金额
					BigDecimal rebateAmount = rebatePrebudgetEntry.getBigDecimal("rebateamount");
					boolean isTax = rebatePrebudgetEntry.getBoolean("istax");
					long materialId = DynamicObjectUtils.getDynamicObjectLPkValue(rebatePrebudgetEntry,
						"material");
					if (materialId > 0 && rebateAmount != null) {
						DynamicObject taxRate = ReturnOrderHelper.getTaxRateByMaterial(materialId, taxRateCache);
						if (taxRate != null) {
							DynamicObjectUtils.setDynamicObjectLPkValue(rebatePrebudgetEntry, "taxrateid",
									(Long) taxRate.getPkValue());
							BigDecimal taxRateValue = taxRate.getBigDecimal("taxrate");
							rebatePrebudgetEntry.set("taxrate", taxRateValue);
							//税率百分比值
							BigDecimal taxRateValuePercent = taxRateValue.divide(new BigDecimal("100"));
							// istax is set from the country in setEntryEntityProperty.
							// Tax-inclusive example: amount 113 at 0.13 gives 113 / 1.13 = 100,
							// times 0.13 = 13 tax. Tax-exclusive: amount 100 gives tax 13, and the
							// rebate amount stays 100.
							if (isTax) {// 含税
								// 防止除数为0
								if (BigDecimal.ZERO.compareTo(BigDecimal.ONE.add(taxRateValuePercent)) != 0) {
									// tax = 金额 / (1 + 税率) * 税率
									rebatePrebudgetEntry.set("tax", rebateAmount.divide(BigDecimal.ONE.add(taxRateValuePercent), 					
											10, BigDecimal.ROUND_HALF_UP).multiply(taxRateValuePercent));
								}
							} else {// 不含税
									// tax = 金额 * 税率，返利金额不变
								rebatePrebudgetEntry.set("tax", rebateAmount.multiply(taxRateValuePercent));
							}
						}
					}
				}
			}
		}
	}

	private void recalRebatePrebudgetForFixedAmount(List<DynamicObject> rebatePrebudgetList) {
		if (!CollectionUtils.isEmpty(rebatePrebudgetList)) {
			for (DynamicObject rebatePrebudget : rebatePrebudgetList) {
				this.recalRebatePrebudgetForFixedAmount(rebatePrebudget);
			}
		}
	}

	/**
	 * Runs only when the first row's fixedamount is nonzero; that value is then taken as the whole
	 * bill's rebate. Rows with rowstatus E keep their amounts. The remainder is spread over the
	 * other rows with positive saleamount in proportion to saleamount, and the last such row
	 * absorbs rounding. Bills with a zero or null fixed amount are left as sumEntitys set them.
	 */
	private void recalRebatePrebudgetForFixedAmount(DynamicObject rebatePrebudget) {
		DynamicObjectCollection rebatePrebudgetEntries = rebatePrebudget.getDynamicObjectCollection("entryentity");
		if (!CollectionUtils.isEmpty(rebatePrebudgetEntries)) {
			int rebatePrebudgetEntrySize = rebatePrebudgetEntries.size();
			// 取第一行的固定返利
			BigDecimal fixedAmount = BigDecimal.ZERO;
			// Only the first row's fixedamount is read; values on other rows are ignored.
			Optional<DynamicObject> firstRebatePrebudgetEntry = rebatePrebudgetEntries.stream().findFirst();
			if (firstRebatePrebudgetEntry.isPresent()) {
				fixedAmount = firstRebatePrebudgetEntry.get().getBigDecimal("fixedamount");
			}
			if (fixedAmount != null && BigDecimal.ZERO.compareTo(fixedAmount) != 0) {
				// 返利币种的精度取值
				int amtPrecision = this.getAmtPrecision(rebatePrebudget);
				BigDecimal totalRebatedAmount = BigDecimal.ZERO;
				BigDecimal totalSaleAmount = BigDecimal.ZERO;
				// Ends as the index of the last non-E row with a positive sale amount, the row
				// that receives the rounding remainder in the second loop.
				int lastEntryIndex = 0;
				for (int i = 0; i < rebatePrebudgetEntrySize; i++) {
					DynamicObject rebatePrebudgetEntry = rebatePrebudgetEntries.get(i);
					// 取返利状态为已返利
					if ("E".equalsIgnoreCase(rebatePrebudgetEntry.getString("rowstatus"))) {
						// 保留原值不处理
						totalRebatedAmount = totalRebatedAmount.add(rebatePrebudgetEntry.getBigDecimal("rebateamount"));
					} else {
						// 取未返利的销售金额
						BigDecimal saleAmount = rebatePrebudgetEntry.getBigDecimal("saleamount");
						// Rows with zero or negative sale amount take no share and keep their
						// current rebate amount.
						if (BigDecimal.ZERO.compareTo(saleAmount) < 0) {
							lastEntryIndex = i;
							totalSaleAmount = totalSaleAmount.add(saleAmount);
						}
					}
				}
				// 取未返利的总金额
				// 固定总返利-已返利的总金额
				BigDecimal surplusFixedAmount = fixedAmount.subtract(totalRebatedAmount);
				// Running total of the amounts assigned in the second loop; used for the last
				// row's remainder and for the new bill total.
				BigDecimal totalUnRebatedAmount = BigDecimal.ZERO;
				// 重新设置每行的返利金额
				for (int i = 0; i < rebatePrebudgetEntrySize; i++) {
					DynamicObject rebatePrebudgetEntry = rebatePrebudgetEntries.get(i);
					// 需要处理返利状态不是已返利
					if (!"E".equalsIgnoreCase(rebatePrebudgetEntry.getString("rowstatus"))) {
						// 取未返利的销售金额
						BigDecimal saleAmount = rebatePrebudgetEntry.getBigDecimal("saleamount");
						if (BigDecimal.ZERO.compareTo(saleAmount) < 0) {
							BigDecimal rebateAmount;
							// 最后一行的返利金额等于剩余固定返利减去之前算出来的返利额
							if (lastEntryIndex == i) {
								// Example: fixed 100, nothing rebated, sale amounts 1, 1, 1,
								// precision 2. The first two rows get 33.33 each, and the last
								// gets 100 − 66.66 = 33.34, so the rows sum exactly to 100.
								rebateAmount = surplusFixedAmount.subtract(totalUnRebatedAmount);
							} else {
								// Share = remaining fixed amount × row sale / total sale, at scale
								// 10; it is rounded to currency precision below only when that
								// precision is positive.
								rebateAmount = surplusFixedAmount.multiply(saleAmount).divide(totalSaleAmount, 10,
										BigDecimal.ROUND_HALF_UP);
							}
							if (amtPrecision > 0) {
								rebateAmount = rebateAmount.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
							}
							// 重新设置返利金额
							rebatePrebudgetEntry.set("rebateamount", rebateAmount);
							// 重新设置返利实占系数
							BigDecimal proconSignQty = rebatePrebudgetEntry.getBigDecimal("consignqty");
							// actualunitrebate is the rebate per consigned unit, for example 33.34
							// / 4 = 8.335 at scale 10; it stays zero when consignqty is zero.
							BigDecimal actualUnitRebateAmount = BigDecimal.ZERO;
							// 防止除数为0 报异常
							if (proconSignQty.compareTo(BigDecimal.ZERO) != 0) {
								actualUnitRebateAmount = rebateAmount.divide(proconSignQty, 10,
										BigDecimal.ROUND_HALF_UP);
							}
							rebatePrebudgetEntry.set("actualunitrebate", actualUnitRebateAmount);
							totalUnRebatedAmount = totalUnRebatedAmount.add(rebateAmount);
						}
					}
				}
				// 重新设置总的金额
				rebatePrebudget.set("totalrebateamount", totalRebatedAmount.add(totalUnRebatedAmount));
			}
		}
	}

	/**
	 * Returns amtprecision of the bill's rpprecurrency, loaded from bd_currency through the cache.
	 * It returns 0 when there is no currency id or no record, and callers then skip rounding.
	 */
	private int getAmtPrecision(DynamicObject rebatePrebudget) {
		int amtPrecision = 0;
		long currencyId = DynamicObjectUtils.getDynamicObjectLPkValue(rebatePrebudget, "rpprecurrency");
		// 返利币种的精度取值
		if (currencyId > 0) {
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, "bd_currency");
			if (currency != null) {
				amtPrecision = currency.getInt("amtprecision");
			}
		}
		return amtPrecision;
	}

	/**
	 * Recomputes header totals from the rows: totalproconsignqty sums proconsignqty, and
	 * totalrebateamount sums rebateamount after each row is rounded to currency precision. For
	 * fixed-amount bills, recalRebatePrebudgetForFixedAmount later overwrites totalrebateamount;
	 * totalproconsignqty is not touched again.
	 */
	private void sumEntitys(DynamicObject rebatePrebudget) {
		DynamicObjectCollection entryEntitys = rebatePrebudget.getDynamicObjectCollection("entryentity");
		BigDecimal totalproconsignqty = BigDecimal.ZERO;
		BigDecimal totalrebateamount = BigDecimal.ZERO;
		int amtPrecision = getAmtPrecision(rebatePrebudget);
		for (DynamicObject entryEntity : entryEntitys) {
			BigDecimal proconsignqty = entryEntity.getBigDecimal("proconsignqty");
			totalproconsignqty = totalproconsignqty.add(proconsignqty);
			BigDecimal rebateamount = entryEntity.getBigDecimal("rebateamount");
			// Example with precision 2: a row amount of 10.005 becomes 10.01 (HALF_UP), is written
			// back to the row, and 10.01 enters the total.
			if (amtPrecision > 0) {
				// 返利金额需要取币种精度
                rebateamount = rebateamount.setScale(amtPrecision, BigDecimal.ROUND_HALF_UP);
                // 将精度后的值重新置回
                entryEntity.set("rebateamount", rebateamount);
            }
			totalrebateamount = totalrebateamount.add(rebateamount);
		}
		rebatePrebudget.set("totalproconsignqty", totalproconsignqty);
		rebatePrebudget.set("totalrebateamount", totalrebateamount);
	}

	/**
	 * 保存
	 */
	private void txSave(List<DynamicObject> saveEntry, List<DynamicObject> logEntrys) {
		// Bills, then logs, then the goal write-back run under one transaction handle. Any
		// throwable marks it for rollback and is rethrown, so push does not return true after a
		// failed save.
		try (final TXHandle h = TX.required()) {
			try {
				SaveServiceHelper.save(saveEntry.toArray(new DynamicObject[saveEntry.size()]));
				SaveServiceHelper.save(logEntrys.toArray(new DynamicObject[logEntrys.size()]));
				// 回写返利政策目标
				writeBackPolicyGoals(saveEntry);
			} catch (Throwable e) {
				h.markRollback();
				throw e;
			}
		}
	}

	/*
	 * @desc 回写返利政策目标
	 * 
	 * @param saveEntrys@return void
	 * 
	 * @exception
	 * 
	 * @method writeBackPolicyGoals
	 */
	private void writeBackPolicyGoals(List<DynamicObject> saveEntrys) {
		// Gathers the repolicytarget id of every row of every bill in the list, including rows not
		// changed in this run. Duplicates are removed in first-seen order before writeBackById. If
		// no bill has rows, nothing is written back.
		List<Long> policyGoalIds = new ArrayList<>();
		for (DynamicObject saveEntry : saveEntrys) {
			DynamicObjectCollection entryentitys = saveEntry.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryentity : entryentitys) {
				// 获取返利政策目标的id
				long goalId = entryentity.getLong("repolicytarget.id");
				policyGoalIds.add(goalId);
			}
		}
		if (CollectionUtils.isEmpty(policyGoalIds)) {
			return;
		}
		// 列表去重
		List<Long> listWithoutDuplicates = policyGoalIds.stream().distinct().collect(Collectors.toList());
		policyGoalsTabHandle.writeBackById(listWithoutDuplicates);
	}

	/**
	 * Stamps prebudgetdate and modifytime with the current time. Each relation row is then matched
	 * through getSameEntry. A matched row without E status is overwritten and logged as B. An
	 * unmatched row is appended and logged as A. A matched row with E status is skipped with no
	 * log.
	 */
	private void updateEntry(DynamicObject rebatePreData, DynamicObject pretRelation, List<DynamicObject> logEntrys) {
		rebatePreData.set("prebudgetdate", new Date());
		rebatePreData.set("modifytime", new Date());
		DynamicObjectCollection pretRelationEntrys = pretRelation.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection entryEntitys = rebatePreData.getDynamicObjectCollection("entryentity");
		for (DynamicObject pretRelationEntry : pretRelationEntrys) {
			// entryEntitys grows as rows are appended, so a later relation row with the same key
			// matches the row just appended and updates it.
			DynamicObject sameEntry = getSameEntry(entryEntitys, pretRelationEntry);
			if (sameEntry != null) {
				// 排除返利状态为已返利的行
				if (!"E".equalsIgnoreCase(sameEntry.getString("rowstatus"))) {
					updateEntryEntity(sameEntry, pretRelationEntry, pretRelation);
					DynamicObject log = addLog(rebatePreData, pretRelationEntry, pretRelation, "B");
					logEntrys.add(log);
				}
			} else {
				addEntryEntity(entryEntitys, pretRelationEntry, pretRelation);
				DynamicObject log = addLog(rebatePreData, pretRelationEntry, pretRelation, "A");
				logEntrys.add(log);
			}
		}
	}

	/**
	 * Builds an unsaved log record copying the relation references and measures. prebudgetbillno
	 * comes from the bill, which for new bills was numbered in setEntryProperty before the rows
	 * were added. modifytime is the relation row's updatetime, not the current time.
	 */
	private DynamicObject addLog(DynamicObject rebatePreData, DynamicObject pretRelationEntry,
			DynamicObject pretRelation, String updateType) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("occpibc_pretrelationlog");
		log.set("rebatepolicy", pretRelation.get("rebatepolicy"));
		log.set("policygoal", pretRelationEntry.get("policygoal"));
		log.set("pretrelation", pretRelation.get("id"));
		log.set("pretrelationentry", pretRelationEntry.get("id"));
		log.set("podmax", pretRelationEntry.get("podmax"));
		log.set("atamax", pretRelationEntry.get("atamax"));
		log.set("ordernumsum", pretRelationEntry.get("ordernumsum"));
		log.set("signnumsum", pretRelationEntry.get("signnumsum"));
		log.set("deliveryamount", pretRelationEntry.get("deliveryamount"));
		log.set("maxamount", pretRelationEntry.get("maxamount"));
		log.set("percentmax", pretRelationEntry.get("percentmax"));
		log.set("rebateamount", pretRelationEntry.get("rebateamount"));
		log.set("prebudgetbillno", rebatePreData.get("billno"));
		log.set("updatetype", updateType);
		log.set("modifytime", pretRelationEntry.get("updatetime"));
		return log;
	}

	/**
	 * Matches on four values: policy goal to repolicytarget, customerchanelid to benefitcustomer,
	 * material, and contractno to framecontractnumber. If any of the relation row's four values is
	 * null there is no match, and the caller appends a new row. The first matching row is
	 * returned.
	 */
	private DynamicObject getSameEntry(DynamicObjectCollection entryEntitys, DynamicObject pretRelationEntry) {
		if (CollectionUtils.isEmpty(entryEntitys)) {
			return null;
		}
		Long policyGoalId = pretRelationEntry.getLong("policygoal.id");
		Long customerChanelId = pretRelationEntry.getLong("customerchanelid.id");
		String contractNo = pretRelationEntry.getString("contractno");
		Long materialId = pretRelationEntry.getLong("material.id");
		for (DynamicObject entryEntity : entryEntitys) {
			Long repolicytarget = entryEntity.getLong("repolicytarget.id");
			Long material = entryEntity.getLong("material.id");
			String framecontractnumber = entryEntity.getString("framecontractnumber");
			Long benefitcustomer = entryEntity.getLong("benefitcustomer.id");
			if (policyGoalId != null && customerChanelId != null && contractNo != null && materialId != null
					&& policyGoalId.equals(repolicytarget) && customerChanelId.equals(benefitcustomer)
					&& materialId.equals(material) && contractNo.equals(framecontractnumber)) {
				return entryEntity;
			}
		}
		return null;
	}

	/*
	 * @desc 给返利预算的实体赋值
	 * 
	 * @param rebatePreData, pretRelation, rebatePolicyEntry, logEntrys@return void
	 * 
	 * @exception
	 * 
	 * @method setEntry
	 */
	public void setEntry(DynamicObject rebatePreData, DynamicObject pretRelation, DynamicObject rebatePolicyEntry,
			List<DynamicObject> logEntrys) {
		// Header before body: addLog reads billno, which setEntryProperty sets.
		setEntryProperty(rebatePreData, pretRelation, rebatePolicyEntry);
		setEntryBody(rebatePreData, pretRelation, logEntrys);
	}

	/*
	 * @desc 返利预预算单头设置
	 * 
	 * @param rebatePreData, pretRelation, rebatePolicyEntry@return void
	 * 
	 * @exception
	 * 
	 * @method setEntryProperty
	 */
	public void setEntryProperty(DynamicObject rebatePreData, DynamicObject pretRelation,
			DynamicObject rebatePolicyEntry) {
		// 获取单据编号
		CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper
				.getCodeRule(rebatePreData.getDataEntityType().getName(), rebatePreData, null);
		// Number generated by the code rule of the bill's entity type and copied into every A log
		// of this bill through billno.
		String number = CodeRuleServiceHelper.getNumber(codeRuleInfo, rebatePreData);
		// 获取名称
		String name = this.getName(pretRelation, rebatePolicyEntry);
		rebatePreData.set("name", name);
		// New bills start at version 1, with billstatus C and not finished, so push merges later
		// relations into them instead of skipping them.
		rebatePreData.set("version", 1);
		rebatePreData.set("createtime", new Date());
		rebatePreData.set("billno", number);
		rebatePreData.set("billtype", 1039841962997446656L);
		rebatePreData.set("rebatepolicy", pretRelation.get("rebatepolicy"));
		rebatePreData.set("channel", pretRelation.get("signcustomerchannel"));
		rebatePreData.set("customer", pretRelation.get("signcustomerbg"));
		rebatePreData.set("prebudgetdate", new Date());
		rebatePreData.set("org", pretRelation.get("rpcontractsubject.frepresentativeorg"));
		rebatePreData.set("rpprecurrency", pretRelation.get("currency"));
		// 单据状态
		rebatePreData.set("billstatus", "C");
		// 预预算完成标识
		rebatePreData.set("isbudgetfinish", false);
		rebatePreData.set("rpbegindate", pretRelation.get("rpbegindate"));
		rebatePreData.set("rpenddate", pretRelation.get("rpenddate"));
		rebatePreData.set("rpareadep", pretRelation.get("areadept"));
		rebatePreData.set("rprepresentoffice", pretRelation.get("rptoffice"));
		rebatePreData.set("rparea", pretRelation.get("country"));
		rebatePreData.set("rpcontractsubject", pretRelation.get("rpcontractsubject"));
		// 渠道一级、二级分类
		rebatePreData.set("rpchannelfirstgroup", pretRelation.get("bchannelfirstclass"));
		rebatePreData.set("rpchannelsecondgroup", pretRelation.get("bchannelsecclass"));
		DynamicObjectCollection salesattr = pretRelation.getDynamicObjectCollection("salesattrs");
		List<Long> salesattrs = new ArrayList<>();
		// From each salesattrs row, takes the id of the reference at property index 1; the
		// multi-select field is set only when at least one id was collected.
		salesattr.stream().forEach(item -> salesattrs.add(item.getDynamicObject(1).getLong("id")));
		if (!CollectionUtils.isEmpty(salesattrs)) {
			DynamicObjectUtils.setMultiF7Value(rebatePreData, "rpgoodsalepropertys", "ocdbd_item_saleattr",
					salesattrs.toArray());
		}
		rebatePreData.set("rpincentivetype", pretRelation.get("inspiretype"));
		rebatePreData.set("rpincentivesubtyp", pretRelation.get("childtype"));
		rebatePreData.set("rpdestcaculatetype", pretRelation.get("targetcaltype"));
		rebatePreData.set("rpbudgetcycle", pretRelation.get("settperiod"));
		// These reads rely on kpi.laddertype, rebatetype and formula being listed in
		// REBATE_POLICY_SELECT_FIELDS when push loads the policy.
		rebatePreData.set("laddertype", rebatePolicyEntry.get("kpi.laddertype"));
		rebatePreData.set("rebatetype", rebatePolicyEntry.get("rebatetype"));
		rebatePreData.set("rppdestformula", rebatePolicyEntry.get("formula"));
	}

	/*
	 * @desc 返利预算表体的实体赋值
	 * 
	 * @param rebatePreData, pretRelation, logEntrys@return void
	 * 
	 * @exception
	 * 
	 * @method setEntryBody
	 */
	public void setEntryBody(DynamicObject rebatePreData, DynamicObject pretRelation, List<DynamicObject> logEntrys) {
		// Unlike updateEntry, no matching is done: every relation row becomes its own new row with
		// an A log, even if two rows share the same key.
		DynamicObjectCollection pretRelationEntrys = pretRelation.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection entryEntitys = rebatePreData.getDynamicObjectCollection("entryentity");
		for (DynamicObject pretRelationEntry : pretRelationEntrys) {
			addEntryEntity(entryEntitys, pretRelationEntry, pretRelation);
			DynamicObject log = addLog(rebatePreData, pretRelationEntry, pretRelation, "A");
			logEntrys.add(log);
		}
	}

	/*
	 * @desc 更新
	 * 
	 * @param entryEntity, pretRelationEntry, pretRelation@return void
	 * 
	 * @exception
	 * 
	 * @method updateEntryEntity
	 */
	public void updateEntryEntity(DynamicObject entryEntity, DynamicObject pretRelationEntry,
			DynamicObject pretRelation) {
		// Overwrites quantities and amounts from the relation row but keeps manual adjustments.
		// proconsignqty = signnumsum + adjustconsignqty, so 10 plus 2 gives 12; prosaleamount =
		// deliveryamount + adjustsaleamount. When either side is null, the raw relation value is
		// used. fixedamount, material, repolicytarget and framecontractnumber are not changed.
		entryEntity.set("saleorderqty", pretRelationEntry.get("ordernumsum"));
		BigDecimal signNumSum = pretRelationEntry.getBigDecimal("signnumsum");
		entryEntity.set("consignqty", signNumSum);
		BigDecimal adjustconsignqty = entryEntity.getBigDecimal("adjustconsignqty");
		if (signNumSum != null && adjustconsignqty != null) {
			BigDecimal result = signNumSum.add(adjustconsignqty);
			entryEntity.set("proconsignqty", result);
		} else {
			entryEntity.set("proconsignqty", pretRelationEntry.get("signnumsum"));
		}
		BigDecimal deliveryamount = pretRelationEntry.getBigDecimal("deliveryamount");
		entryEntity.set("saleamount", deliveryamount);
		BigDecimal adjustsaleamount = entryEntity.getBigDecimal("adjustsaleamount");
		if (deliveryamount != null && adjustsaleamount != null) {
			BigDecimal result = deliveryamount.add(adjustsaleamount);
			entryEntity.set("prosaleamount", result);
		} else {
			entryEntity.set("prosaleamount", pretRelationEntry.get("deliveryamount"));
		}
		entryEntity.set("perunitrebateamount", pretRelationEntry.get("maxamount"));
		entryEntity.set("profitrate", pretRelationEntry.get("percentmax"));
		entryEntity.set("rebateamount", pretRelationEntry.get("rebateamount"));
		entryEntity.set("unitid", pretRelationEntry.get("unit"));
		entryEntity.set("deliveytime", pretRelationEntry.get("podmax"));
		entryEntity.set("arrivaltime", pretRelationEntry.get("atamax"));
		entryEntity.set("benefitcustomer", pretRelationEntry.get("customerchanelid"));
		BigDecimal proconSignQty = pretRelationEntry.getBigDecimal("signnumsum");
		BigDecimal actualUnitRebateAmount = BigDecimal.ZERO;
		// Uses the raw signnumsum, not the adjusted proconsignqty: rebate 50 over 10 gives 5. Zero
		// quantity leaves it at zero.
		if (proconSignQty.compareTo(BigDecimal.ZERO) != 0) {
			actualUnitRebateAmount = pretRelationEntry.getBigDecimal("rebateamount").divide(proconSignQty, 10,
					BigDecimal.ROUND_HALF_UP);
		}
		entryEntity.set("actualunitrebate", actualUnitRebateAmount);
		BigDecimal signnumsum = pretRelationEntry.getBigDecimal("signnumsum");
		// Price is deliveryamount / signnumsum at scale 10. When the quantity is null or zero, the
		// row keeps its previous price.
		if (deliveryamount != null && signnumsum != null && signnumsum.compareTo(BigDecimal.ZERO) != 0) {
			BigDecimal price = deliveryamount.divide(signnumsum, 10, BigDecimal.ROUND_HALF_UP);
			entryEntity.set("price", price);
		}
	}

	/*
	 * @desc 新增
	 * 
	 * @param entryEntitys, pretRelationEntry, pretRelation@return void
	 * 
	 * @exception
	 * 
	 * @method addEntryEntity
	 */
	public void addEntryEntity(DynamicObjectCollection entryEntitys, DynamicObject pretRelationEntry,
			DynamicObject pretRelation) {
		// addNew appends the row to the bill's collection, so later getSameEntry calls in the same
		// run can match it.
		DynamicObject rebatePreEntryEntity = entryEntitys.addNew();
		setEntryEntityProperty(pretRelationEntry, pretRelation, rebatePreEntryEntity);
	}

	/**
	 * contractno fills both saleordernumber and framecontractnumber. Consigned quantity and sale
	 * amount start equal to their pro values because no adjustment exists yet. fixedamount is
	 * copied only here, when a row is created.
	 */
	public void setEntryEntityProperty(DynamicObject pretRelationEntry, DynamicObject pretRelation,
			DynamicObject rebatePreEntryEntity) {
		rebatePreEntryEntity.set("repolicytarget", pretRelationEntry.get("policygoal"));
		rebatePreEntryEntity.set("iteminfo", pretRelationEntry.get("iteminfo"));
		rebatePreEntryEntity.set("material", pretRelationEntry.get("material"));
		rebatePreEntryEntity.set("unitid", pretRelationEntry.get("unit"));
		rebatePreEntryEntity.set("saleordernumber", pretRelationEntry.get("contractno"));
		rebatePreEntryEntity.set("saleorderqty", pretRelationEntry.get("ordernumsum"));
		rebatePreEntryEntity.set("framecontractnumber", pretRelationEntry.get("contractno"));
		rebatePreEntryEntity.set("consignqty", pretRelationEntry.get("signnumsum"));
		rebatePreEntryEntity.set("proconsignqty", pretRelationEntry.get("signnumsum"));
		rebatePreEntryEntity.set("saleamount", pretRelationEntry.get("deliveryamount"));
		rebatePreEntryEntity.set("prosaleamount", pretRelationEntry.get("deliveryamount"));
		rebatePreEntryEntity.set("perunitrebateamount", pretRelationEntry.get("maxamount"));
		rebatePreEntryEntity.set("profitrate", pretRelationEntry.get("percentmax"));
		rebatePreEntryEntity.set("rebateamount", pretRelationEntry.get("rebateamount"));
		rebatePreEntryEntity.set("fixedamount", pretRelationEntry.get("fixedamount"));
		rebatePreEntryEntity.set("deliveytime", pretRelationEntry.get("podmax"));
		rebatePreEntryEntity.set("arrivaltime", pretRelationEntry.get("atamax"));
		rebatePreEntryEntity.set("benefitcustomer", pretRelationEntry.get("customerchanelid"));
		BigDecimal proconSignQty = pretRelationEntry.getBigDecimal("signnumsum");
		BigDecimal actualUnitRebateAmount = BigDecimal.ZERO;
		if (proconSignQty.compareTo(BigDecimal.ZERO) != 0) {

			actualUnitRebateAmount = pretRelationEntry.getBigDecimal("rebateamount").divide(proconSignQty, 10,
					BigDecimal.ROUND_HALF_UP);
		}
		rebatePreEntryEntity.set("actualunitrebate", actualUnitRebateAmount);
		BigDecimal deliveryamount = pretRelationEntry.getBigDecimal("deliveryamount");
		BigDecimal signnumsum = pretRelationEntry.getBigDecimal("signnumsum");
		if (deliveryamount != null && signnumsum != null && signnumsum.compareTo(BigDecimal.ZERO) != 0) {

			// Rounded to 2 decimals for new rows, so 1000 / 3 gives 333.33.
			BigDecimal price = deliveryamount.divide(signnumsum, 2, BigDecimal.ROUND_HALF_UP);
			rebatePreEntryEntity.set("price", price);
		}
		// 国家编码为CN时含税
		DynamicObject country = pretRelation.getDynamicObject("country");
		// istax is true only when the country number is CN. With no country, istax is not set and
		// keeps the field's default.
		if (country != null) {
			String number = country.getString("number");
			if (number.equals("CN")) {
				rebatePreEntryEntity.set("istax", true);
			} else {
				rebatePreEntryEntity.set("istax", false);
			}
		}
		// New rows start in status C; only rows in status E are protected from updates and from
		// fixed-amount redistribution.
		rebatePreEntryEntity.set("rowstatus", "C");
	}

	/*
	 * @desc 按渠道、返利政策、起止日期查找返利预预算
	 * 
	 * @param saveEntry, signCustomerChannel, rebatePolicy, beginDate, endDate@return
	 * 
	 * @exception
	 * 
	 * @method findRebatePreData
	 */
	private DynamicObject findRebatePreData(List<DynamicObject> saveEntry, Long signCustomerChannel, Long rebatePolicy,
			Date beginDate, Date endDate) {
		// The in-memory search comes first, so a bill built or loaded earlier in this run is
		// reused rather than loaded again as a second instance. Dates are compared with
		// Objects.equals, so two null dates match.
		for (DynamicObject rebatePreData : saveEntry) {
			if (signCustomerChannel.equals(rebatePreData.getLong("channel.id"))
					&& rebatePolicy.equals(rebatePreData.getLong("rebatepolicy.id"))
					&& Objects.equals(beginDate, rebatePreData.getDate("rpbegindate"))
					&& Objects.equals(endDate, rebatePreData.getDate("rpenddate"))) {
				return rebatePreData;
			}
		}
		// Database lookup with the same four-field key; only the id is queried, and the bill is
		// then loaded in full so its rows can be merged.
		QFilter qf = new QFilter("channel", "=", signCustomerChannel);
		qf.and("rebatepolicy", "=", rebatePolicy);
		qf.and("rpbegindate", "=", beginDate);
		qf.and("rpenddate", "=", endDate);
		String param = "id";
		DynamicObject pkid = QueryServiceHelper.queryOne("occpic_rebateprebudget", param, qf.toArray());
		if (pkid != null) {
			return BusinessDataServiceHelper.loadSingle(pkid.getLong("id"), "occpic_rebateprebudget");
		}
		return null;
	}

	/*
	 * @desc 设置名称
	 * 
	 * @param pretRelation, rebatePolicyEntry@return
	 * 
	 * @exception
	 * 
	 * @method getName
	 */
	private String getName(DynamicObject pretRelation, DynamicObject rebatePolicyEntry) {
		// Name is signing customer name + "+" + policy name + "+" + begin date as yyyy-MM-dd. With
		// no begin date, the name ends in a bare "+".
		String customerName = pretRelation.getString("signcustomerbg.name");
		String policyName = rebatePolicyEntry.getString("name");
		String begindateStr = "";
		Date begindate = pretRelation.getDate("rpbegindate");
		if (begindate != null) {
			begindateStr = DateUtil.getDateFormat(begindate, "yyyy-MM-dd");
		}
		return customerName + "+" + policyName + "+" + begindateStr;
	}
}
