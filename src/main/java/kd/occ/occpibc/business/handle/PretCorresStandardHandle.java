/*
 * Builds occpibc_pretcorres records from the SD relation models and saves them in one batch, and
 * reads the highest FBASEROWID stored for a policy goal. savePretCorres goes from each model to
 * its entry models and then to each entry's rebate base data objects, creating one record per base
 * data object. The channel, policy goal, max amount and max percent come from the entry and are
 * repeated on every record of that entry, while rebatebaseid comes from the base object.
 * getMaxRowId reads T_OCCPIC_PRETCORRES through the drp route with plain SQL.
 */
package kd.occ.occpibc.business.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpibc.common.model.sd.PreRelationEntitySDModel;
import kd.occ.occpibc.common.model.sd.PreRelationSDModel;

public class PretCorresStandardHandle {

    /**
     * 标准政策保存 保存返利关联表
     *
     * @param preRelations 返利关联表
     */
    public void savePretCorres(List<PreRelationSDModel> preRelations) {
        // Collected across every model so that a single save call covers all records; an input
        // with no base data objects leads to a save of an empty array.
        List<DynamicObject> pretCorresEntitys = new ArrayList<>();
        for (PreRelationSDModel preRelation : preRelations) {
            List<PreRelationEntitySDModel> pretRelationEntityModels = preRelation.getPretRelationEntityModels();
            for (PreRelationEntitySDModel pretRelationEntityModel : pretRelationEntityModels){
                Long policyGoal = pretRelationEntityModel.getPolicygoal();
                Long customerChanelId = pretRelationEntityModel.getCustomerChanelId();
                BigDecimal maxAmount = pretRelationEntityModel.getMaxAmount();
                BigDecimal maxPercent = pretRelationEntityModel.getMaxPercent();

                //创建回传表
                List<DynamicObject> rebateBaseDatas = pretRelationEntityModel.getRebateBaseDatas();
                for (DynamicObject rebateBaseData : rebateBaseDatas) {
                    // Only the id of the base data object is carried into the record; its other
                    // fields are not read.
                    Long rebateBaseId = rebateBaseData.getLong("id");
                    DynamicObject pretCorres = BusinessDataServiceHelper.newDynamicObject("occpibc_pretcorres");
                    pretCorres.set("channel",customerChanelId);
                    pretCorres.set("policygoal",policyGoal);
                    pretCorres.set("rebatebaseid",rebateBaseId);
                    pretCorres.set("rebateamount",maxAmount);
                    pretCorres.set("ictpercent",maxPercent);
                    // Each record gets its own current time when built, so times within one batch
                    // may differ slightly.
                    pretCorres.set("recordtime",new Date());

                    pretCorresEntitys.add(pretCorres);
                }
            }
        }
        SaveServiceHelper.save(pretCorresEntitys.toArray(new DynamicObject[pretCorresEntitys.size()]));
    }

    public Long getMaxRowId(Long policyGoal) {
        String sql = "SELECT MAX(FBASEROWID) MAXID FROM T_OCCPIC_PRETCORRES WHERE FPOLICYGOALID = ".concat(policyGoal.toString());
        // Returned as 0 when the query produces no row.
        Long maxRowId = 0L;
        DataSet dataSet = DB.queryDataSet("PretCorresHandle", DBRoute.of("drp"), sql);
        if (dataSet.hasNext()) {
            maxRowId = dataSet.next().getLong("MAXID");
            dataSet.close();
        }
        return maxRowId;
    }
}
