/*
 * Runs as a validator for items linked to an SPU. It requires a non-empty itemspuentity entry in
 * which every row has both a spec and a spec value. Each item gets at most one error.
 */
package kd.occ.ocdbd.opplugin.item;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 商品SPU规格校验
 */
public class ItemInfoSpuValidator extends AbstractValidator {

	/**
	 * 关联了SPU的商品至少需要一行SPU规格分录，且每行都要填写规格和规格值，
	 * 否则无法生成SPU映射。每个商品最多报一条错误。
	 */
	@Override
	public void validate() {
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject item = extendedDataEntity.getDataEntity();
			// 未关联SPU的商品不校验
			if (DynamicObjectUtils.getPkValue(item, "itemspuid") <= 0) {
				continue;
			}
			DynamicObjectCollection itemSpuColl = item.getDynamicObjectCollection("itemspuentity");
			if (itemSpuColl == null || itemSpuColl.isEmpty()) {
				addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品已关联SPU，SPU规格分录不能为空。",
						"ItemInfoSpuValidator_0", "occ-ocdbd-opplugin"));
				// The continue makes the empty-entry message the only one for that item.
				continue;
			}
			// 规格或规格值未填写的行号
			List<String> seqList = new ArrayList<>(itemSpuColl.size());
			for (DynamicObject itemSpu : itemSpuColl) {
				// A row counts as missing when either reference is non-positive.
				if (DynamicObjectUtils.getPkValue(itemSpu, "spuspecid") <= 0
						|| DynamicObjectUtils.getPkValue(itemSpu, "spuspecvalueid") <= 0) {
					seqList.add(String.valueOf(itemSpu.getInt("seq")));
				}
			}
			if (!seqList.isEmpty()) {
				// All failing row numbers are joined into one message. For example, rows 2 and 5
				// produce "第2,5行".
				addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("SPU规格分录第%1$s行未填写规格或规格值。",
						"ItemInfoSpuValidator_1", "occ-ocdbd-opplugin"), String.join(",", seqList)));
			}
		}
	}
}
