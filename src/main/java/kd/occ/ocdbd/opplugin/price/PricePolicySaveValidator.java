/*
 * Validates policy pricing documents on save and submit, adding a fatal error message to each
 * document whose check fails. Each document first needs header begin and end dates in order. When
 * the operation does not come from a list page, the customer range rows and the price entry rows
 * are then checked. Row checks collect messages in a shared set and stop scanning once ten or more
 * are held. Only when no row message exists does a duplicate-pricing check run; it groups rows by
 * item keys and compares their date periods and sales quantity ranges. Some price rules apply only
 * when the sale organisation's allow-zero parameter is strong control.
 */
package kd.occ.ocdbd.opplugin.price;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.occ.ocbase.common.enums.ControlType;
import kd.occ.ocbase.common.model.CheckResult;
import kd.occ.ocbase.common.util.CustomerParamsUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocbase.common.util.SysParamsUtil;
import kd.occ.ocbase.common.validator.BatchFastValidator;

/**
*政策定价保存验证
*/
public class PricePolicySaveValidator extends BatchFastValidator {
	private final static String CUSTOMERS = "customers";
	private final static String E_PRICEENTRY = "priceentry";
	private final static String EF_SUBENTRYENTITY = "subentryentity";	
	/**
	 * Value of the business type's commoditymode that switches rows to the item/brand/class rule
	 * and the single discount way A.
	 */
	private final static String BUSINESSTYPE_2 = "2";
	
	@Override
	public void save(ExtendedDataEntity[] datas) {
		CheckResult result = null;
		// Every document is checked, and a failure marks only that document, so one bad document
		// does not stop the others.
		for(ExtendedDataEntity data :datas){
			result = saveCheck(data.getDataEntity());			
			if(!result.isSuccess()) {
				addFatalErrorMessage(data, result.getMsg());
			}			
		}		
	}
	
	@Override
	public void submit(ExtendedDataEntity[] datas) {
		super.submit(datas);
		// From a list page, submit adds nothing beyond the base checks, while save still runs the
		// header date check through commonCheck.
		if(isFromListPage()) {return;}
		CheckResult result = null;
		for(ExtendedDataEntity data :datas){
			result = saveCheck(data.getDataEntity());			
			if(!result.isSuccess()) {
				addFatalErrorMessage(data, result.getMsg());
			}			
		}		
	}
	
	private CheckResult saveCheck(DynamicObject data) {
		return commonCheck(data);
	}
	
	/**
	 * 公共校验
	 * 
	 * @param data
	 */
	protected CheckResult commonCheck(DynamicObject data) { 
		Date begindate = data.getDate("begindate");
		Date enddate = data.getDate("enddate");
		// Equal begin and end dates pass; a missing date on either side fails.
		if(begindate == null || enddate == null ||(begindate.compareTo(enddate)>0)) {
			return CheckResult.returnFalse(ResManager.loadKDString("表头生效日期、失效日期为空或者生效日期大于失效日期", "PricePolicySaveValidator_18", "occ-ocdbd-opplugin"));
		}
		
		// List page operations skip the customer and entry checks, so only the header dates are
		// checked there.
		if(!isFromListPage()) {
			CheckResult result = checkCustomersData(data);
			if(!result.isSuccess()) {
				return result;
			}
			
			result = checkEntryData(data);
			if(!result.isSuccess()) {
				return result;
			}
		}
		return CheckResult.returnTrue();
	}
	
	private CheckResult checkCustomersData(DynamicObject data) {
		CheckResult result = CheckResult.returnTrue();
		
		String customerrange = data.getString("channelrange");
		// Range A checks channels and range B checks address and group keys; any other value
		// passes without reading the customer rows.
		switch(customerrange) {
		case "A":
		case "B":
			DynamicObjectCollection customers = data.getDynamicObjectCollection(CUSTOMERS);
			// For A or B, at least one customer row is required.
			if(customers.size() == 0) {
				return CheckResult.returnFalse(ResManager.loadKDString("请先维护客户范围信息", "PricePolicySaveValidator_19", "occ-ocdbd-opplugin"));
			}

			Set<Object> customerIds = new HashSet<>();
			Object customerId = 0;
			
			Set<String> addressSet = new HashSet<>();
			DynamicObject dynamicObject = null;
			DynamicObject customer = null;
			for(int i=0; i < customers.size(); i++) {
				customer = customers.get(i);
				// Under A, each row needs a channel, and two rows with the same channel pk count
				// as duplicates.
				if(customerrange.compareTo("A")==0) {
					dynamicObject = customer.getDynamicObject("channel");
					if(dynamicObject==null) {
						// Messages report 1-based row numbers.
						return CheckResult.returnFalse(String.format(ResManager.loadKDString("客户范围信息表中分录%1$s渠道为空", "PricePolicySaveValidator_20", "occ-ocdbd-opplugin"), i+1));
					}
					customerId = dynamicObject.getPkValue();
					if(customerIds.contains(customerId)) {
						return CheckResult.returnFalse(ResManager.loadKDString("客户范围信息表中存在重复信息", "PricePolicySaveValidator_21", "occ-ocdbd-opplugin"));
					}
					customerIds.add(customerId);
				}else {
					// Under B, the key is the pks of province, city, area and channelgroup, each
					// followed by '_'. Two rows with the same four values give the same key and
					// are reported as duplicates.
					StringBuilder address = new StringBuilder();

					append(customer, "province", address);
					append(customer, "city", address);
					append(customer, "area", address);
					append(customer, "channelgroup", address);

					if (address.length() <= 0) {
						return CheckResult.returnFalse(String.format(ResManager.loadKDString("客户范围信息表中分录%1$s渠道分类跟地址都为空", "PricePolicySaveValidator_22", "occ-ocdbd-opplugin"), i+1));
					}
					
					if(addressSet.contains(address.toString())) {
						return CheckResult.returnFalse(ResManager.loadKDString("客户范围信息表中存在重复信息", "PricePolicySaveValidator_21", "occ-ocdbd-opplugin"));
					}
					addressSet.add(address.toString());
				}
			}	
			break;
		}
		return result;
	}
	
	private CheckResult checkEntryData(DynamicObject data) {
		CheckResult result = CheckResult.returnTrue();
		
		DynamicObjectCollection entrys = data.getDynamicObjectCollection(E_PRICEENTRY);
		if(entrys == null || entrys.size() == 0) {
			return CheckResult.returnFalse(ResManager.loadKDString("请先维护商品价格信息", "PricePolicySaveValidator_23", "occ-ocdbd-opplugin"));
		}
		DynamicObject businessType = data.getDynamicObject("businesstype");
		String commoditymode = businessType.getString("commoditymode");
		// True for every mode except "2"; mode "2" requires item, brand or itemclass, while the
		// other modes require a unit.
		boolean ischeckItem=(commoditymode.compareTo(BUSINESSTYPE_2)!=0);
		
		DynamicObject entry = null;
		DynamicObject dynamicObject = null;
		
		Set<String> errors = new HashSet<>();		
		BigDecimal qtyto = BigDecimal.ZERO;
		for(int i=0; i < entrys.size(); i++) {
			entry = entrys.get(i);

			StringBuilder str = new StringBuilder();
			append(entry, "item", str);
			append(entry, "brand", str);
			append(entry, "itemclass", str);
			if(!ischeckItem&&str.length()==0) {
				errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s商品、品牌、商品分类不允许都为空", "PricePolicySaveValidator_25", "occ-ocdbd-opplugin"), i+1)+"\n");			
			}

			dynamicObject = entry.getDynamicObject("unit");
			if(ischeckItem && dynamicObject==null) {
				errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s计量单位为空", "PricePolicySaveValidator_24", "occ-ocdbd-opplugin"), i+1)+"\n");
			}
			
			// checkPriceInfo adds its messages to the same set, so they count toward the
			// ten-message limit.
			checkPriceInfo(errors,data,entry,commoditymode,(i+1));
			
            String discountWay = entry.getString("discountway");
            BigDecimal discount = entry.getBigDecimal("discount");
            BigDecimal price = entry.getBigDecimal("price");
            BigDecimal lowestPrice = entry.getBigDecimal("lowestprice");
            // The lowest price rule is skipped when either price is null.
            if (lowestPrice != null && price != null) {
                if ("A".equals(discountWay)) {
                    // Way A treats discount as a percentage: price 100 with discount 10 gives 90,
                    // so a lowest price of 95 fails while 90 passes, because equal is not less.
                    if (price.subtract(price.multiply(discount.divide(BigDecimal.valueOf(100)))).compareTo(lowestPrice) < 0) {
                        errors.add(String.format(ResManager.loadKDString("第%1$s行，最低限价不能高于折后单价", "PricePolicySaveValidator_41", "occ-ocdbd-opplugin"),(i+1)) + "\n");
                    }
                } else if ("B".equals(discountWay)) {
                    // Way B subtracts discount as an amount: price 50 with discount 5 gives 45.
                    if (price.subtract(discount).compareTo(lowestPrice) < 0) {
                        errors.add(String.format(ResManager.loadKDString("第%1$s行，最低限价不能高于折后单价", "PricePolicySaveValidator_41", "occ-ocdbd-opplugin"),(i+1)) + "\n");
                    }
                } else {
                    // An empty or any other discount way compares the undiscounted price.
                    if (price.compareTo(lowestPrice) < 0) {
                        errors.add(String.format(ResManager.loadKDString("第%1$s行，最低限价不能高于折后单价", "PricePolicySaveValidator_41", "occ-ocdbd-opplugin"),(i+1)) + "\n");
                    }
                }
            }
			// The check runs only when both row dates are present.
			if(entry.getDate("begindt")!=null&&entry.getDate("enddt")!=null&&entry.getDate("begindt").compareTo(entry.getDate("enddt"))>0) {
				errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s生效日期大于失效日期", "PricePolicySaveValidator_26", "occ-ocdbd-opplugin"), i+1)+"\n");			
			}

			qtyto = entry.getBigDecimal("qtyto");
		    // A qtyto of zero means no upper bound, so qtyfrom 100 with qtyto 0 passes while 100
		    // to 50 fails.
		    if(qtyto.compareTo(BigDecimal.ZERO)>0&&entry.getBigDecimal("qtyfrom").compareTo(qtyto)>0) {
			    errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s 销售数量范围有问题", "PricePolicySaveValidator_27", "occ-ocdbd-opplugin"), i+1)+"\n");			
			}
			
			DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection(EF_SUBENTRYENTITY);
			// Sub-entry totals are checked against this row's price.
			checkDetailEntryData(subentryentity,entry.getBigDecimal("price"),errors,i+1);
			//太多错误时不再往下继续校验
			if(errors.size() >= 10) {
				// The limit is tested only after a whole row, so one row can push the count past
				// ten.
				break;
			}
		}		
		// The set is a HashSet, so messages come out in hash order rather than row order, and
		// identical texts appear once.
		if(errors.size() > 0) {
			return CheckResult.returnFalse(getStringBySet(errors));
		}

		// The duplicate check runs only when every scanned row passed the checks above.
		List<String> errList = entryRepetCheck(entrys);
		if(errList.size()>0) {
			String errStr = ResManager.loadKDString("以下商品存在重复定价，保存失败", "PricePolicySaveValidator_38", "occ-ocdbd-opplugin") + "\n";
			return CheckResult.returnFalse(errStr.concat(getStringBySet(errList)));
		}
		
		return result;
	}
	
	/*
	 * 明细验重
	 */
	private List<String> entryRepetCheck(DynamicObjectCollection entrys){
		// Returns one message per clashing set of rows. The list is empty when the system
		// parameter is off or no clash is found.
		List<String> errList = new ArrayList<>();
		
		//未开启验重不进行校验
		if(!SysParamsUtil.isPolicyRepetCheck())
			return errList;
		
		//商品、计量单位、品牌、商品分类、辅助属性、销售属性、库存类型分组
		Map<Object, List<DynamicObject>>entryGroupMap = entrys.stream().collect(Collectors.groupingBy(
				p -> "" 
				+ (p.getDynamicObject("item")==null ? 0 : p.getDynamicObject("item").getPkValue().toString()) 
				+ (p.getDynamicObject("unit")==null ? 0 : p.getDynamicObject("unit").getPkValue().toString()) 
				+ (p.getDynamicObject("brand")==null ? 0 : p.getDynamicObject("brand").getPkValue().toString())
				+ (p.getDynamicObject("itemclass")==null ? 0 : p.getDynamicObject("itemclass").getPkValue().toString()) 
				+ (p.getDynamicObject("flexauxprop")==null ? 0 : p.getDynamicObject("flexauxprop").getPkValue().toString()) 
				+ (p.getDynamicObject("saleattr")==null ? 0 : p.getDynamicObject("saleattr").getPkValue().toString()) 
				+(p.getDynamicObject("invtype")==null ? 0 : p.getDynamicObject("invtype").getPkValue().toString()) 
				));
		
		// Rows were grouped by the concatenated pk text of item, unit, brand, itemclass,
		// flexauxprop, saleattr and invtype, with 0 for an empty field. This list holds seqs
		// already reported, so a clash is listed once.
		List<Integer> existRepeatSeqs = new ArrayList<>();
		//逐个分组校验
		for(Map.Entry<Object, List<DynamicObject>> entryGroup : entryGroupMap.entrySet()) {
			List<DynamicObject> groupList = entryGroup.getValue();
			// A group of one row cannot clash.
			if(groupList.size() < 2) {
				//只有一行的不进行校验
				continue;
			}
			
			//获取生效日期和失效日期有交集的行
			int i =0;
			// Each row in turn becomes the reference, and its window holds it plus the later rows
			// whose periods overlap it.
			while(i < groupList.size()-1) {
				Date currBeginDate = groupList.get(i).getDate("begindt");
				Date currEndDate = groupList.get(i).getDate("enddt");
				// Periods overlap only when strictly intersecting. A row ending on the day another
				// begins is not a conflict. An empty date leaves that side of the period open. The
				// window starts at row i, so it includes that row itself.
				List<DynamicObject> sameDatePeriodlist = groupList.subList(i, groupList.size()).stream()
						.filter(p-> (currEndDate == null || p.getDate("begindt") == null || currEndDate.compareTo(p.getDate("begindt")) >0)
								&& (currBeginDate == null || p.getDate("enddt") == null || currBeginDate.compareTo(p.getDate("enddt"))<0)).
						collect(Collectors.toList());
			
				//只有一行的不进行校验
				if(sameDatePeriodlist.size() < 2) {
					// No other row in the window overlaps the reference, so move to the next row.
					i += 1;
					continue;
				}

				//从第一行开始，判断是否存在是否有相同的销售数量范围
				for(int j =0; j< (sameDatePeriodlist.size()-1); j++) {
					DynamicObject dyobj = sameDatePeriodlist.get(j);
					int currentSeq = dyobj.getInt("seq");
					// A seq already reported ends the scan of this whole window at once, so the
					// later rows of the window are not compared from here.
					if(existRepeatSeqs.contains(currentSeq)){
						//	已经记录过了，跳过
						break;
					}
					// Only rows after j in the window are tested, and the quantity match is not
					// symmetric, so row order within the group affects what is reported.
					int[]seqs = matchRepetQtyRow(dyobj,sameDatePeriodlist.subList(j+1, sameDatePeriodlist.size()));
					if(seqs!=null&&seqs.length > 0) {
						// Both the matched rows and the reference are recorded so later windows
						// skip them.
						existRepeatSeqs.addAll(Arrays.stream(seqs).boxed().collect(Collectors.toList()));
						existRepeatSeqs.add(currentSeq);
						StringBuilder sb = new StringBuilder();
						// The message lists the reference seq first, then the matches, for example
						// "3,5,7".
						sb.append(currentSeq);
						for(int k=0;k<seqs.length;k++) {
							sb.append(",").append(seqs[k]);
						}
						String itemName = DynamicObjectUtils.getString(dyobj.getDynamicObject("item"), "name");
						String itemNumber = DynamicObjectUtils.getString(dyobj.getDynamicObject("item"), "number");
						errList.add(String.format(ResManager.loadKDString("第%1$s行，商品编码：%2$s,名称：%3$s", "PricePolicySaveValidator_42", "occ-ocdbd-opplugin"),
								sb.toString(),itemNumber,itemName) + "\n");
					}
				}
				i += 1;
			}
			//太多错误时不再往下继续校验
			if(errList.size() >= 10) {
				// Checked only after a whole group, so the list can exceed ten messages.
				break;
			}
		}
		
		return errList;
	}
	
	/*
	 * 匹配是否有重复的销售数量,返回重复的分录行seq
	 */
	private  int[] matchRepetQtyRow(DynamicObject entry,List<DynamicObject> subList) {
		// A qty of zero means no bound on that side. A 0~0 reference matches only 0~0 rows, and
		// the result holds the seq of each matching row.
		BigDecimal qtyFrom = entry.getBigDecimal("qtyfrom");
		// Examples: 10~20 matches 15~0 and 5~10 (touching ends count) but not 0~0 or 21~30; 0~20
		// matches any row whose qtyfrom is at most 20, 0~0 included; 10~0 matches rows like 5~0
		// and bounded rows ending at 10 or above.
		BigDecimal qtyTo   = entry.getBigDecimal("qtyto");
		
		//按给定销售数量范围的各种情况（0~0、下限~不限、0~上限、下限~上限）判断是否有交集
		return subList.stream().
				filter(p-> qtyFrom.compareTo(BigDecimal.ZERO)==0 && qtyTo.compareTo(BigDecimal.ZERO)==0 
				&& p.getBigDecimal("qtyfrom").compareTo(BigDecimal.ZERO)==0 && p.getBigDecimal("qtyto").compareTo(BigDecimal.ZERO)==0
				|| qtyFrom.compareTo(BigDecimal.ZERO)>0 && qtyTo.compareTo(BigDecimal.ZERO)==0 
				&&((p.getBigDecimal("qtyfrom").compareTo(BigDecimal.ZERO)>0 && p.getBigDecimal("qtyto").compareTo(BigDecimal.ZERO)==0)
						|| (p.getBigDecimal("qtyfrom").compareTo(BigDecimal.ZERO)>=0 && p.getBigDecimal("qtyto").compareTo(BigDecimal.ZERO)>0 && p.getBigDecimal("qtyto").compareTo(qtyFrom)>=0))
				|| qtyFrom.compareTo(BigDecimal.ZERO)==0 && qtyTo.compareTo(BigDecimal.ZERO)>0 
				&&(p.getBigDecimal("qtyfrom").compareTo(BigDecimal.ZERO)==0 && p.getBigDecimal("qtyto").compareTo(BigDecimal.ZERO)>0 || 
				   p.getBigDecimal("qtyfrom").compareTo(BigDecimal.ZERO)<=0 || p.getBigDecimal("qtyfrom").compareTo(qtyTo)<=0)	
				|| qtyFrom.compareTo(BigDecimal.ZERO)>0 && qtyTo.compareTo(BigDecimal.ZERO)>0
				&& (p.getBigDecimal("qtyto").compareTo(qtyFrom)>=0 || p.getBigDecimal("qtyto").compareTo(BigDecimal.ZERO)==0 && p.getBigDecimal("qtyfrom").compareTo(BigDecimal.ZERO)>0)
				&& p.getBigDecimal("qtyfrom").compareTo(qtyTo)<=0).mapToInt(p->p.getInt("seq")).toArray();
	}
	
	private void append(DynamicObject entry, String key, StringBuilder str) {
		// A null field appends nothing, so the builder stays empty only when every appended field
		// is null.
		DynamicObject dynamicObject = entry.getDynamicObject(key);
		if (dynamicObject != null) {
			str.append(dynamicObject.getPkValue());
			str.append('_');
		}		
	}
	
	/**
	 * 校验商品信息
	 */
	private void checkPriceInfo(Set<String> errors,DynamicObject data,DynamicObject entry, String commoditymode,int rowIndex) {
		// Both values are read once and used by whichever branch applies to the mode.
		String discountWay = entry.getString("discountway");
    	BigDecimal discount = entry.getBigDecimal("discount");
    	switch(commoditymode) {
    	// For mode "2", the discount way must be A, and under strong control the discount must
    	// also be nonzero.
    	case BUSINESSTYPE_2:
			if(StringUtils.isEmpty(discountWay)|| discountWay.compareTo("A")!=0) {
				errors.add(String.format(ResManager.loadKDString("经营方式的类型标识为流水倒扣，商品价格明细分录%1$s折扣方式必填且折扣方式只能为单位折扣率。", "PricePolicySaveValidator_28", "occ-ocdbd-opplugin"),rowIndex));
			}
			if(isStrongControl(data)) {
				if(discount.compareTo(BigDecimal.ZERO) == 0) {
					errors.add(String.format(ResManager.loadKDString("经营方式的类型标识为流水倒扣，商品价格明细分录%1$s折扣方式跟折扣必填且折扣方式只能为单位折扣率", "PricePolicySaveValidator_29", "occ-ocdbd-opplugin"),rowIndex));
				}
			}
			break;
		default:
    		BigDecimal price = entry.getBigDecimal("price");
			// With no discount way, strong control requires a nonzero price; weak control accepts
			// anything.
			if(discountWay == null || discountWay.isEmpty()) {
	    		if(isStrongControl(data))  {
					if(price.compareTo(BigDecimal.ZERO) == 0) {
						errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s单价跟折扣方式和折扣不能都为空", "PricePolicySaveValidator_30", "occ-ocdbd-opplugin"),rowIndex));
					}
	    		}
			}
			else {
				//折扣方式
				if(discountWay.compareTo("A") == 0) {
					// Way A under strong control needs a nonzero discount; the price is not
					// checked here.
					if(isStrongControl(data)){
						if(discount.compareTo(BigDecimal.ZERO) == 0) {
							errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s折扣方式不为空则折扣必填", "PricePolicySaveValidator_31", "occ-ocdbd-opplugin"),rowIndex));
						}
					}
				}else {
					// Any other nonempty way is treated as an amount. Strong control needs a
					// nonzero price and discount with the discount not above the price, while weak
					// control checks only the last rule: price 0 with discount 0 fails only under
					// strong control, and price 50 with discount 60 fails under both.
					if(isStrongControl(data)){
						if(price.compareTo(BigDecimal.ZERO) == 0 || discount.compareTo(BigDecimal.ZERO) == 0 || discount.compareTo(price) >0) {
							errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s折扣方式为单位折扣额则折扣和单价必填且折扣小于单价", "PricePolicySaveValidator_32", "occ-ocdbd-opplugin"),rowIndex));
						}
					}else {
						if(discount.compareTo(price) >0) {
							errors.add(String.format(ResManager.loadKDString("商品价格明细分录%1$s折扣方式为单位折扣额则折扣需小于单价。", "PricePolicySaveValidator_33", "occ-ocdbd-opplugin"),rowIndex));
						}
					}

				}

			}
    		break;
    	}
	}
	
	/**
	 * 渠道价格政策是否允许为零的参数是否为强控制
	 * 
	 * @param data
	 */
	private boolean isStrongControl(DynamicObject data) {
		// The parameter is looked up by the document's saleorg pk on every call, which can mean
		// several lookups per row.
		ControlType azControl = CustomerParamsUtil.getChannelPricePolicyAllowZeroControl(DynamicObjectUtils.getDynamicObjectLPkValue(data, "saleorg"));
		return ControlType.STRONG_CONTROL == azControl;
	}

	/**
	 * 将集合中的字符串拼接成一个字符串
	 * 
	 * @param errors Collection
	 * @return String
	 */
	private String getStringBySet(Collection<String> errors) {
		// Messages are concatenated in the collection's iteration order, with separators only
		// where the callers added "\n".
		if(errors.size()==0) {return "";}
		StringBuilder stringBuilder = new StringBuilder();
		for(String str : errors) {
			stringBuilder.append(str);
		}
		return stringBuilder.toString();
	}

	
	private void checkDetailEntryData(DynamicObjectCollection entryentitys,BigDecimal price,Set<String> errors,int rowIndex) {
		// A row without sub-entries has nothing to check.
		if(entryentitys == null || entryentitys.size() == 0) {
			return;
		}
		// The first sub-row's pricingway governs all sub-rows, and only ways "2" and "3" are
		// checked.
		String pricingway = entryentitys.get(0).getString("pricingway");
		
		if(pricingway.compareTo("2")!=0&&pricingway.compareTo("3")!=0) {
			return;
		}
		
		BigDecimal sumcombinprice = BigDecimal.ZERO;
		BigDecimal combinprice = BigDecimal.ZERO;
		for(DynamicObject entryentity:entryentitys) {
			combinprice = entryentity.getBigDecimal("combinprice");
			// A zero price stops the summing, but the total is still compared using the partial
			// sum, which can add a second message for the same row.
			if(combinprice.compareTo(BigDecimal.ZERO) == 0) {
				errors.add(String.format(ResManager.loadKDString("商品明细行%1$s,子件按自由定价,分录存在为0价格，请先维护", "PricePolicySaveValidator_34", "occ-ocdbd-opplugin"),rowIndex));
				break;
			}
			// Sums combinprice times subqty; sub-rows 3×2 and 4×1 give 10, which matches a price
			// of 10.
			sumcombinprice = combinprice.multiply(entryentity.getBigDecimal("subqty")).add(sumcombinprice);
		}
		
		// compareTo ignores scale, so 10.00 counts as equal to 10.
		if(sumcombinprice.compareTo(price) != 0) {
			errors.add(String.format(ResManager.loadKDString("商品明细行%1$s,组合总价要和子件的总价相等", "PricePolicySaveValidator_35", "occ-ocdbd-opplugin"),rowIndex));
		
		}
	}
}
