/*
 * Turns rebate relation models into flat occpibc_pretcorres records and saves them, and reads the
 * highest FBASEROWID stored for a policy goal. savePretCorres walks each model, then each of its
 * entry models, then each rebate base data object of that entry, and builds one record per base
 * data object. Each record takes the entry's customer channel, policy goal, max amount and max
 * percent plus the base object's id, so an entry with three base objects yields three records that
 * differ only in rebatebaseid. getMaxRowId queries T_OCCPIC_PRETCORRES directly through the drp
 * route, not through the entity layer.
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
import kd.occ.occpibc.common.model.PreRelationEntityModel;
import kd.occ.occpibc.common.model.PreRelationModel;

public class PretCorresHandle {
    /**
     * 返利政策保存 保存返利关联表
     *
     * @param preRelations 返利关联表
     */
    public void savePretCorres(List<PreRelationModel> preRelations) {
        // Records from all models are gathered first so that one SaveServiceHelper.save call
        // stores the whole batch; with no base data objects at all, save still runs with an empty
        // array.
        List<DynamicObject> pretCorresEntitys = new ArrayList<>();
        for (PreRelationModel preRelation : preRelations) {
            List<PreRelationEntityModel> pretRelationEntityModels = preRelation.getPretRelationEntityModels();
            for (PreRelationEntityModel pretRelationEntityModel : pretRelationEntityModels) {
                Long policyGoal = pretRelationEntityModel.getPolicygoal();
                Long customerChanelId = pretRelationEntityModel.getCustomerChanelId();
                BigDecimal maxAmount = pretRelationEntityModel.getMaxAmount();
                BigDecimal maxPercent = pretRelationEntityModel.getMaxPercent();

                //创建回传表
                List<DynamicObject> rebateBaseDatas = pretRelationEntityModel.getRebateBaseDatas();
                for (DynamicObject rebateBaseData : rebateBaseDatas) {
                    Long rebateBaseId = rebateBaseData.getLong("id");
                    DynamicObject pretCorres = BusinessDataServiceHelper.newDynamicObject("occpibc_pretcorres");
                    pretCorres.set("channel",customerChanelId);
                    pretCorres.set("policygoal",policyGoal);
                    pretCorres.set("rebatebaseid",rebateBaseId);
                    pretCorres.set("rebateamount",maxAmount);
                    pretCorres.set("ictpercent",maxPercent);
                    // The time is taken per record as it is built, so records from one call can
                    // carry slightly different times.
                    pretCorres.set("recordtime",new Date());

                    pretCorresEntitys.add(pretCorres);
                }
            }
        }
        SaveServiceHelper.save(pretCorresEntitys.toArray(new DynamicObject[pretCorresEntitys.size()]));
    }

    public Long getMaxRowId(Long policyGoal) {
        String sql = "SELECT MAX(FBASEROWID) MAXID FROM T_OCCPIC_PRETCORRES WHERE FPOLICYGOALID = ".concat(policyGoal.toString());
        // Stays 0 when the query returns no row.
        Long maxRowId = 0L;
        DataSet dataSet = DB.queryDataSet("PretCorresHandle", DBRoute.of("drp"), sql);
        if (dataSet.hasNext()) {
            // Only the first row is read, since the MAX aggregate without GROUP BY yields a single
            // row.
            maxRowId = dataSet.next().getLong("MAXID");
            dataSet.close();
        }
        return maxRowId;
    }
}
