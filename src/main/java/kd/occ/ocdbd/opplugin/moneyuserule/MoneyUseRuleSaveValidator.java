/*
 * Checks the special use condition entries of each money use rule being saved and adds errors that
 * name the row seq numbers. Type "1" rows need a positive order amount rate. Rows are then grouped
 * by order channel. Within a channel, types must not mix, type "0" rows must not repeat, and type
 * "1" rows must not repeat a date range, must not hold more than one row with both dates blank,
 * and must not overlap.
 */
package kd.occ.ocdbd.opplugin.moneyuserule;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * <p>Title:保存校验器</p>
 */
public class MoneyUseRuleSaveValidator extends AbstractValidator{

	@Override
	public void validate() {
		// 提示信息
		String tipMsg1 = ResManager.loadKDString("“特殊使用条件”第“{0}”行，存在渠道相同、条件类型不同的数据，不允许保存。","MoneyUseRuleSaveValidator_0","occ-ocdbd-opplugin",new Object[0]);
		String tipMsg2 = ResManager.loadKDString("“特殊使用条件”第“{0}”行，存在渠道、条件类型、生效时间、失效时间完全相同的数据，不允许保存。","MoneyUseRuleSaveValidator_1","occ-ocdbd-opplugin",new Object[0]);
		String tipMsg3 = ResManager.loadKDString("“特殊使用条件”第“{0}”行，存在渠道、条件类型相同，生效时间范围重叠的数据，不允许保存。","MoneyUseRuleSaveValidator_2","occ-ocdbd-opplugin",new Object[0]);
		String tipMsg4 = ResManager.loadKDString("“特殊使用条件”第“{0}”行，订单金额使用比例%不能为空。","MoneyUseRuleSaveValidator_3","occ-ocdbd-opplugin",new Object[0]);
		String tipMsg5 = ResManager.loadKDString("“特殊使用条件”第“{0}”行，存在渠道、条件类型完全相同的数据，不允许保存。","MoneyUseRuleSaveValidator_5","occ-ocdbd-opplugin",new Object[0]);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject dataDynObj = dataEntity.getDataEntity();
			
			DynamicObjectCollection entryColl = dataDynObj.getDynamicObjectCollection("entryentity");
			
			// 校验条件类型为“1”的行订单金额使用比例
			for (DynamicObject entryDynObj : entryColl) {
				BigDecimal amountRate = entryDynObj.getBigDecimal("amountrateentry");
				// A type 1 row with a rate of 0 or less fails; rows of other types are not checked
				// for rate.
				if("1".equals(entryDynObj.getString("type")) && amountRate.compareTo(BigDecimal.ZERO) <= 0) {
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", dataDynObj.getPkValue(),
							dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001", ResManager.loadKDString("保存", "MoneyUseRuleSaveValidator_4", "occ-ocdbd-opplugin",new Object[0]),
							MessageFormat.format(tipMsg4, entryDynObj.getInt("seq")), ErrorLevel.Error);
					this.validateResult.addErrorInfo(errorInfo);
				}
				
			}
			
			// 根据渠道分组
			Map<Long,List<DynamicObject>> channelMap = entryColl.stream().collect(Collectors.groupingBy(o -> DynamicObjectUtils.getPkValue(o, "orderchannel"), LinkedHashMap::new, Collectors.toList()));
			for (Map.Entry<Long, List<DynamicObject>> mapEntry : channelMap.entrySet()) {
				List<DynamicObject> entryList = mapEntry.getValue();
				
				// 校验存在于规则中同一个渠道，绑定不同条件类型时报错
				Set<String> typeSet = entryList.stream().map(o -> o.getString("type")).collect(Collectors.toSet());
				// Mixed types report every row of the channel and skip the else branch, but the
				// date checks below still run on the channel's type 1 rows.
				if( typeSet.size() > 1) {
					List<String> seqList = entryList.stream().map(o -> o.getString("seq")).collect(Collectors.toList());
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", dataDynObj.getPkValue(),
							dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001", null,
							MessageFormat.format(tipMsg1, String.join(",", seqList)), ErrorLevel.Error);
					this.validateResult.addErrorInfo(errorInfo);
				}else if(entryList.size() > 1 && typeSet.size() == 1 && typeSet.contains("0")) {
					List<String> seqList = entryList.stream().map(o -> o.getString("seq")).collect(Collectors.toList());
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", dataDynObj.getPkValue(),
							dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_001", null,
							MessageFormat.format(tipMsg5, String.join(",", seqList)), ErrorLevel.Error);
					this.validateResult.addErrorInfo(errorInfo);
				}
				
				
				/*
				 * 校验存在于规则中同一个渠道、同一个条件，有效期完全一致时报错、有效期重叠时报错
				 */
				
				
				// 时间不为null的数据
				List<DynamicObject> dateList = entryList.stream().filter(o -> "1".equals(o.getString("type")) && o.getDate("effectivedate") != null && o.getDate("expirationdate") != null)
						.filter(o -> o.getDate("effectivedate").compareTo(o.getDate("expirationdate")) <= 0).collect(Collectors.toList());
				// The key joins both dates, so equal keys mean an identical range. Rows with only
				// one date, or with a start after the end, fall into neither list and skip both
				// date checks.
				List<String> dateKeyList = dateList.stream().map(o -> StringUtils.join("_", new Object[]{o.getDate("effectivedate"),o.getDate("expirationdate")})).collect(Collectors.toList());
				Set<String> dateKeySet = new HashSet<>(dateKeyList);
				
				// 时间为null的数据
				List<DynamicObject> noDateList = entryList.stream().filter(o -> "1".equals(o.getString("type")) && o.getDate("effectivedate") == null && o.getDate("expirationdate") == null).collect(Collectors.toList());
				// All blank rows share one key, so this set holds at most one element and the test
				// below reduces to more than one blank row.
				Set<String> noDateKeySet = noDateList.stream().map(o -> StringUtils.join("_", new Object[]{o.getDate("effectivedate"),o.getDate("expirationdate")})).collect(Collectors.toSet());
				
				// 若这些时间相同时，校验时间完全一致报错
				if((dateKeySet.size() < dateList.size())
						|| (noDateKeySet.size() == 1 && noDateList.size() > 1)) {
					// If both lists qualify, only the dated rows sharing their dates are reported.
					List<DynamicObject> sameDateList = (dateKeySet.size() < dateList.size())
							? dateList.stream().filter(o -> Collections.frequency(dateKeyList, dateKeyList.get(dateList.indexOf(o))) > 1).collect(Collectors.toList()) : noDateList;
					// A dated row is kept when its key, found by the row's index, occurs twice or
					// more. For example, rows 1 and 2 spanning day 1 to day 10 and row 3 spanning
					// day 11 to day 20 give two keys for three rows, and the message lists 1,2.
					List<String> seqList = sameDateList.stream().map(o -> o.getString("seq")).collect(Collectors.toList());
					ValidationErrorInfo errorInfo = new ValidationErrorInfo("", dataDynObj.getPkValue(),
							dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_002", null,
							MessageFormat.format(tipMsg2, String.join(",", seqList)), ErrorLevel.Error);
					this.validateResult.addErrorInfo(errorInfo);
				}
				
				
				
				// 校验有效期重叠
				for (DynamicObject entryDynObj : dateList) {
					Date effectiveDate = entryDynObj.getDate("effectivedate");
					Date expirationDate = entryDynObj.getDate("expirationdate");
					List<String> seqList = new ArrayList<>(dateList.size());
					seqList.add(entryDynObj.getString("seq"));
					for (DynamicObject entryDynObj2 : dateList) {
						// Row B matches when this row starts after B starts and no later than B
						// ends, or ends before B ends and no earlier than B starts. A row never
						// matches itself, and identical ranges fail both strict tests, leaving
						// them to the duplicate check. For example, day 1 to day 10 matches day 5
						// to day 20 by its end.
						if((effectiveDate.compareTo(entryDynObj2.getDate("effectivedate")) > 0
								&& effectiveDate.compareTo(entryDynObj2.getDate("expirationdate")) <= 0)
								|| (expirationDate.compareTo(entryDynObj2.getDate("expirationdate")) < 0
								&& expirationDate.compareTo(entryDynObj2.getDate("effectivedate")) >= 0)
								) {
							seqList.add(entryDynObj2.getString("seq"));
						}
					}
					
					// The loop stops at the first overlapping row, so a channel gets at most one
					// overlap error. An outer range does not match a range lying inside it, but
					// the inner row catches it on its own turn: day 5 to day 10 matches day 1 to
					// day 20.
					if(seqList.size() > 1) {
						ValidationErrorInfo errorInfo = new ValidationErrorInfo("", dataDynObj.getPkValue(),
								dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), "errorcode_003", null,
								MessageFormat.format(tipMsg3, String.join(",", seqList)), ErrorLevel.Error);
						this.validateResult.addErrorInfo(errorInfo);
						break;
					}
				}
				
				
			}
		}
		
	}
}
