package kd.occ.ocdbd.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 商品经营目录工具类
 */
public class ItemSaleContentUtils {

	/**
	 * 构建经营目录唯一性校验的过滤条件：渠道 + 币别 + 商品 + SPU。
	 *
	 * @param channelId  渠道id
	 * @param currencyId 币别id
	 * @param itemId     商品id
	 * @param spuId      SPU id（无SPU为0）
	 * @return 过滤条件
	 */
	public static QFilter buildUniqueContentKeyQfilter(Long channelId, Long currencyId, Long itemId, long spuId) {
		QFilter filter = new QFilter("channelid", "=", channelId);
		filter = filter.and("currencyid", "=", currencyId);
		filter = filter.and("itemid", "=", itemId);
		filter = filter.and("spuid", "=", spuId);
		return filter;
	}

	/**
	 * 经营目录校验提示中渠道列的名称。
	 *
	 * @param entity 目录实体标识
	 * @return 渠道列名称
	 */
	public static String getValidateCustomerMsg(String entity) {
		return ResManager.loadKDString("渠道", "ItemSaleContentUtils_0", "occ-ocdbd-opplugin");
	}
}
