// Replacement of the base library kd.occ.ocbase, written for running here.
package kd.occ.ocbase.common.pagemodel.occba;

/**
 * Field paths of the money use rule (ocdbd_moneyuserule).
 */
public class OcdbdMoneyuserule {

	/** The chosen account types of the multi-select field accounttypeid. */
	public static final String MF_accounttypeid_fbasedataid = "accounttypeid.fbasedataid";
}
