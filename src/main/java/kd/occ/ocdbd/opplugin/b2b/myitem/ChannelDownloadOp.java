/*
 * After the operation's transaction ends, collects the id of every item record in the operation
 * and passes them, with the channel id taken from the operation variable "channelid", to
 * ItemBusinessHelper.updateItemChannelUpManage with flag "1". ChannelUploadOp makes the same call
 * with "0".
 */
package kd.occ.ocdbd.opplugin.b2b.myitem;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.occ.ocbase.business.b2b.ItemBusinessHelper;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.opplugin.base.OcBaseOperationServicePlugIn;

/**
 * <p>Description:开店运营待下载商品下载</p>
 */
public class ChannelDownloadOp extends OcBaseOperationServicePlugIn {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e)
	{
		super.endOperationTransaction(e);
		
		DynamicObject[] itemDynObjs = e.getDataEntities();
		long channelId = Convert.toLong(this.getOption().getVariableValue("channelid"));
		
		// The list is sized to the entity count, so it never has to grow while the ids are added.
		List<Long> itemIdList = new ArrayList<Long>(itemDynObjs.length);
		for(DynamicObject itemDynObj : itemDynObjs) {
			itemIdList.add(itemDynObj.getLong("id"));
		}

		ItemBusinessHelper.updateItemChannelUpManage(channelId, itemIdList, "1");
	}

}
